/*
 * Volley JSON-object request that passes its method, URL and body straight to JsonObjectRequest
 * and sends the same JSON Content-Type and Basic Authorization headers as the array requests in
 * this package. QueueSummaryFragment uses it for the last step of its chain, a GET for a single
 * variable with an empty JSON object as body.
 */
package com.dalralio.altwarcentre.fragments

import android.util.Base64
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class TasheelVariablesRequest(private val fragment: QueueSummaryFragment,
                              private val url: String,
                              private val params:HashMap<String,String>,
                              method: Int,
                              requestUrl: String,
                              body: JSONObject,
                              listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener)
    : JsonObjectRequest(method, requestUrl, body, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // Encoded without line wrapping so the header stays on one line; the superclass headers
        // are not called or merged in.
        val encodedAuthorisation = Base64.encodeToString("USERNAME:PASSWORD".toByteArray(), Base64.NO_WRAP)
        params["Content-Type"] = "application/json"
        params["Authorization"] = "Basic $encodedAuthorisation"
        return params
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
