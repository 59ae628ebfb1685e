/*
 * Supplies the popup Google Maps shows for a tapped marker, filling one inflated layout with the
 * marker's title and an image picked by name from its snippet. The same view is filled and
 * returned by both callbacks. Because getInfoWindow returns a view, the map uses it as the whole
 * window.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dalralio.altwarcentre.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class CustomInfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once with no parent, so every marker refills and shares this one view.
     */
    private val mWindow: View = LayoutInflater.from(context).inflate(R.layout.google_map_info, null)
    private val mContext: Context = context;
    private fun renderWindowContent(marker: Marker, view: View){
        val title = marker.title
        val snippet = marker.snippet
        val tvTitle = view.findViewById<View>(R.id.textView) as TextView
        val imageView = view.findViewById<View>(R.id.imageView) as ImageView

        // An empty title leaves whatever text the view last held.
        if (title != ""){
            tvTitle.text = title;
        }


        // The snippet holds the name of the drawable to show
        imageView.setImageResource(mContext.resources
                .getIdentifier(snippet, "drawable", mContext.packageName))
    }

    override fun getInfoContents(marker: Marker): View {
        renderWindowContent(marker, mWindow)
        return mWindow
    }

    override fun getInfoWindow(marker: Marker): View {
        renderWindowContent(marker, mWindow)
        return mWindow
    }
}
