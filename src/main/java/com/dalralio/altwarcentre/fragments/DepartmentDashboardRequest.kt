/*
 * Same as the main summary request but used for one department. It sends the fragment user's
 * bearer token and a JSON content type with each call.
 */
package com.dalralio.altwarcentre.fragments

import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject

class DepartmentDashboardRequest(private val fragment: TransactionsFragment, private val url: String, private val params: HashMap<String, String>, method: Int, endpoint: String?, body: JSONObject?, listener: Response.Listener<JSONArray>?, errorListener: Response.ErrorListener?) : JsonArrayRequest(method, endpoint, body, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The access token is read at send time from the fragment's user, so it must have been
        // loaded from preferences first.
        headers["Authorization"] = "Bearer " + fragment.user.accessToken
        return headers
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
