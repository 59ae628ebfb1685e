/*
 * Builds a multipart/form-data body by hand. The text fields from getParams come first, then the
 * file parts from getByteData, each opened with the boundary line, and a closing boundary ends the
 * body. Subclasses supply content by overriding getParams and getByteData. The raw NetworkResponse
 * is passed to the listener without any parsing.
 */
package com.dalralio.altwarcentre.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.dalralio.altwarcentre.models.MultipartDataPart
import java.io.ByteArrayOutputStream

open class VolleyMultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {
    /**
     * The boundary is fixed once per request, so the content type header and every delimiter in
     * the body use the same value.
     */
    private val boundary = "volley-" + System.currentTimeMillis()

    open fun getByteData(): Map<String, MultipartDataPart>? = null

    override fun getBodyContentType() = "multipart/form-data;boundary=$boundary"

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray())
        // params is Volley's getParams(); when it returns null, no text parts are written, and
        // each value is written as-is.
        params?.forEach { (name, value) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        // For a part named "photo" with file "a.jpg", this writes the boundary and then a
        // Content-Disposition header with name="photo" and filename="a.jpg". After that come the
        // content-type line, a blank line, the bytes and a CRLF.
        getByteData()?.forEach { (name, part) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n")
            write("Content-Type: application/octet-stream\r\n\r\n")
            // Bytes are written directly, so binary data is not passed through any text encoding.
            out.write(part.content)
            write("\r\n")
        }
        // The closing delimiter ends with "--". With no params and no byte data, this line is the
        // whole body.
        write("--$boundary--\r\n")
        return out.toByteArray()
    }

    /**
     * No parsing takes place; the whole response is delivered together with its cache headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) = listener.onResponse(response)
}
