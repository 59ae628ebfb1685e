/*
 * Shows three tiles, and each one opens SocialActivity with a "target" extra naming a network:
 * Facebook, Twitter or Instagram. The three listeners are identical apart from that string, so
 * SocialActivity decides what to show from the extra. They are set in onViewCreated, after the
 * layout holding the tiles has been inflated
 */
package com.dalralio.altwarcentre.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.SocialActivity

import kotlinx.android.synthetic.main.fragment_social_home.*

class SocialHomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This fragment adds no items to the options menu
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_social_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        llFacebook.setOnClickListener {
            val i = Intent(activity, SocialActivity::class.java)
            i.putExtra("target", "Facebook")
            // Throws if the fragment is no longer attached to an activity when tapped
            activity!!.startActivity(i)
        }

        llTwitter.setOnClickListener {
            val i = Intent(activity, SocialActivity::class.java)
            i.putExtra("target", "Twitter")
            activity!!.startActivity(i)
        }

        llInstagram.setOnClickListener {
            val i = Intent(activity, SocialActivity::class.java)
            i.putExtra("target", "Instagram")
            activity!!.startActivity(i)
        }

    }

    companion object {

        /**
         * Takes no arguments, so the fragment gets no bundle
         */
        fun newInstance(): SocialHomeFragment {
            return SocialHomeFragment()
        }
    }
}
