/*
 * Volley request for the department-wise dashboard that posts a JSON body, expects a JSON array
 * and sends the token held by the owning Dashboard1Activity.
 */
package com.dalralio.altwarcentre.activities

import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject

class DeptDashboardRequest(private val activity: Dashboard1Activity,
                           private val url: String,
                           private val params: HashMap<String, String>,
                           method: Int,
                           requestUrl: String,
                           jsonRequest: JSONObject,
                           listener: Response.Listener<JSONArray>,
                           errorListener: Response.ErrorListener) : JsonArrayRequest(method, requestUrl, jsonRequest, listener, errorListener) {

    /**
     * Builds the header from activity.user at the moment Volley asks for headers; a null token
     * gives the text "Bearer null".
     */
    override fun getHeaders(): Map<String, String> {
        val headers = hashMapOf("Authorization" to "Bearer " + activity.user.accessToken)
        return headers
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
