// Stand-in for the Google Maps SDK's model classes: LatLng, MarkerOptions and Marker.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Unlike the Maps SDK's LatLng, latitude is not clamped, longitude not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
}

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val title: String?, val snippet: String?) {
    fun showInfoWindow() = map.showInfoWindow(this)
}
