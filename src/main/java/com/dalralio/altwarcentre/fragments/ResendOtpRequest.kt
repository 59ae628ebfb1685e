/*
 * Wraps a Volley JSON object request that OtpFragment uses to ask for a new code for a mobile
 * number, reporting back through the listeners it is given.
 */
package com.dalralio.altwarcentre.fragments

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class ResendOtpRequest internal constructor(
    private val fragment: OtpFragment,
    private val url: String,
    private val params: HashMap<String, String>,
    method: Int,
    requestUrl: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) :
    JsonObjectRequest(method, requestUrl, jsonRequest, listener, errorListener) {
    /**
     * Reported as the Content-Type of the POST body built from the JSON object passed in.
     */
    override fun getBodyContentType(): String {
        return "application/json"
    }
}
