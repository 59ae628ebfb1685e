/*
 * Initializes the shared Volley configuration once, when the application process starts.
 */
package com.dalralio.altwarcentre

import com.dalralio.altwarcentre.network.VolleySingleton

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()

        VolleySingleton.initConfig(this)
    }
}
