/*
 * Shows a map with two centre markers and opens external directions when a marker's info window is
 * tapped. onCreate asks the map fragment for its map asynchronously. onMapReady, which runs later,
 * adds the markers, positions the camera and registers this activity as the info-window click
 * listener. Each marker's snippet is the key that onInfoWindowClick uses to choose the destination
 * coordinates.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.CustomInfoWindowAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_centre_locations.*

class CentreLocationsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    // Assigned only in onMapReady, so reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var mMap: GoogleMap


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_centre_locations)

        /*<<<<<<<<<<<<<<<<<<<<<<   Set top bar title >>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
        toolbar.setTitle(resources.getString(R.string.locations))
        setSupportActionBar(toolbar)


        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)


    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        val altwar = LatLng(25.2638391, 55.386134)
        val albarsha = LatLng(25.1030447, 55.2045281)
        mMap.addMarker(MarkerOptions().position(altwar).title(getString(R.string.altwar_centre)).snippet("altwar"))
        mMap.addMarker(MarkerOptions().position(albarsha).title(getString(R.string.albarsha_mall)).snippet("albarsha"))

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(altwar, 10.0f))
        /*        to show info window */
        mMap.setInfoWindowAdapter(CustomInfoWindowAdapter(applicationContext))

        mMap.setOnInfoWindowClickListener(this)
    }

    override fun onInfoWindowClick(marker: Marker) {

        // Any snippet other than "albarsha" leads to the altwar coordinates; the !! throws for a
        // marker without a snippet, though both markers added here set one.
        var place = marker.snippet!!;
        var uri = "http://maps.google.com/maps?daddr=25.2638391, 55.386134"
        if (place == "albarsha") {
            uri = "http://maps.google.com/maps?daddr=25.1030447, 55.2045281"
        }

        // ACTION_VIEW passes the maps URL, with its daddr destination, to whichever installed app
        // handles it.
        val imathIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(imathIntent)


    }
}
