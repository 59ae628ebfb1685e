/*
 * Volley request that sends an optional JSON object body and parses the answer as a JSON array. A
 * null body sends no body at all. The secondary constructor makes a bodiless GET. Parse failures
 * reach the error listener as a ParseError rather than the success listener.
 */
package com.dalralio.altwarcentre.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

open class JsonArrayRequest(
    method: Int,
    url: String?,
    body: JSONObject?,
    listener: Response.Listener<JSONArray>?,
    errorListener: Response.ErrorListener?
) : JsonRequest<JSONArray>(method, url, body?.toString(), listener, errorListener) {

    constructor(url: String?, listener: Response.Listener<JSONArray>?, errorListener: Response.ErrorListener?) :
        this(Request.Method.GET, url, null, listener, errorListener)

    /**
     * The text is decoded with the charset named in Content-Type, or UTF-8 if none is named. Cache
     * headers are kept for Volley's cache, and text that is not a JSON array becomes a ParseError.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> = try {
        val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
        Response.success(JSONArray(json), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JSONException) {
        Response.error(ParseError(e))
    }
}
