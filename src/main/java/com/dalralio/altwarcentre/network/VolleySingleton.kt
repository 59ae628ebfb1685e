/*
 * Holds the single app-wide Volley queue. initConfig must run before requestQueue is read, or the
 * lateinit property throws. It uses the application context so no activity is retained, and
 * calling it again replaces the queue.
 */
package com.dalralio.altwarcentre.network

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

object VolleySingleton {
    lateinit var requestQueue: RequestQueue
        private set

    fun initConfig(context: Context) {
        requestQueue = Volley.newRequestQueue(context.applicationContext)
    }
}
