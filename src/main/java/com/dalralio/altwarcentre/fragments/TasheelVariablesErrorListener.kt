package com.dalralio.altwarcentre.fragments

import com.android.volley.Response
import com.android.volley.VolleyError

internal object TasheelVariablesErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Errors from this request are ignored.
    }
}
