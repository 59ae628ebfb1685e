// Stand-in for the Google Maps SDK's map (no Play services): a plain view listing the markers, their info windows and the camera.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class SupportMapFragment : Fragment() {
    var map: GoogleMap? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        map = GoogleMap(view)
        return view
    }

    /** Hands the map to the callback on the main thread once the view is made. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // If the map does not exist when the post runs, the callback is lost; the Maps SDK calls
        // it once ready.
        Handler(Looper.getMainLooper()).post { map?.let { callback.onMapReady(it) } }
    }
}

class GoogleMap internal constructor(val view: FrameLayout) {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    val markers = ArrayList<Marker>()
    var camera: CameraUpdate? = null
        private set
    /** The info window shown in the view, if any. */
    var infoWindow: View? = null
        private set
    private var adapter: InfoWindowAdapter? = null
    private var infoWindowClickListener: OnInfoWindowClickListener? = null
    private val markerList = LinearLayout(view.context).apply { orientation = LinearLayout.VERTICAL }

    init {
        view.addView(markerList)
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position!!, options.title, options.snippet)
        markers += marker
        markerList.addView(TextView(view.context).apply { text = "● ${marker.title}"; setOnClickListener { clickMarker(marker) } })
        return marker
    }

    /**
     * The update is only stored; the Maps SDK moves the visible map to its target and zoom.
     */
    fun moveCamera(update: CameraUpdate) { camera = update }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { this.adapter = adapter }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { infoWindowClickListener = listener }

    /** A user's tap on a marker: shows its info window. */
    fun clickMarker(marker: Marker) = marker.showInfoWindow()

    /** A user's tap on a marker's info window. */
    fun clickInfoWindow(marker: Marker) { infoWindowClickListener?.onInfoWindowClick(marker) }

    internal fun showInfoWindow(marker: Marker) {
        infoWindow?.let { view.removeView(it) }
        // The fallback shows the title alone; the Maps SDK's default info window shows title and
        // snippet.
        val window = adapter?.getInfoWindow(marker) ?: adapter?.getInfoContents(marker) ?: TextView(view.context).apply { text = marker.title }
        (window.parent as? ViewGroup)?.removeView(window)
        window.setOnClickListener { clickInfoWindow(marker) }
        view.addView(window, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        infoWindow = window
    }
}
