/*
 * Fragment that inflates the chat home layout and opens ChatsActivity when its llChat view is
 * tapped; newInstance only returns a fresh instance with no arguments.
 */
package com.dalralio.altwarcentre.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.ChatsActivity

import kotlinx.android.synthetic.main.fragment_chat_home.*

class ChatHomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment adds nothing to the options menu.
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_chat_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // llChat is a synthetic lookup on the fragment's view, so it only works after onCreateView
        // has returned the layout. That is why the listener is set here.
        llChat.setOnClickListener {
            // activity!! throws if the fragment is detached when the tap arrives.
            activity!!.startActivity(Intent(activity, ChatsActivity::class.java))
        }
    }

    companion object {
        fun newInstance() = ChatHomeFragment()
    }
}
