/*
 * Volley request for a JSON array whose getHeaders returns only a JSON Content-Type and an HTTP
 * Basic Authorization header, with the body type also reported as JSON. QueueSummaryFragment sends
 * it third, to fetch its list of queue variables.
 */
package com.dalralio.altwarcentre.fragments

import android.util.Base64
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.android.volley.AuthFailureError
import com.android.volley.Response
import org.json.JSONArray

class QueueVariablesRequest(private val fragment: QueueSummaryFragment,
                      private val url: String,
                      requestUrl: String,
                      listener: Response.Listener<JSONArray>,
                      errorListener: Response.ErrorListener)
    : JsonArrayRequest(requestUrl, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // Encoded with NO_WRAP so no line break ends up inside the header value.
        val encodedAuthorisation = Base64.encodeToString("USERNAME:PASSWORD".toByteArray(), Base64.NO_WRAP)
        params["Content-Type"] = "application/json"
        params["Authorization"] = "Basic $encodedAuthorisation"
        return params
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
