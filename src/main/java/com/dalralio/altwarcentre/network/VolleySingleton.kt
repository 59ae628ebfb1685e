package com.dalralio.altwarcentre.network

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

object VolleySingleton {
    @get:JvmName("requestQueue")
    lateinit var requestQueque: RequestQueue
        private set

    fun initConfi(context: Context) {
        requestQueque = Volley.newRequestQueue(context.applicationContext)
    }

    fun getRequestQueque() = requestQueque
}
