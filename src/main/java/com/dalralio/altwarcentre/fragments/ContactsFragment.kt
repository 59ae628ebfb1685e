/*
 * Shows a list of contacts fetched from an HTTP API. onViewCreated gives the list a linear layout
 * manager and then calls loadContacts, which shows the progress panel and sends an authenticated
 * request through the shared Volley queue. On success the JSON body becomes Contact objects that
 * ContactsAdapter renders using the stored locale. An empty result or a network error hides the
 * progress panel and shows an alert instead. Each request is tagged with the fragment, so
 * onDestroyView can cancel any that are still pending.
 */
package com.dalralio.altwarcentre.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.ContactsAdapter
import com.dalralio.altwarcentre.models.Contact
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

class ContactsFragment: Fragment() {

    private var recyclerView: RecyclerView? = null        //  List of contacts
    private var mAdapter: ContactsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        setHasOptionsMenu(false)

        return inflater.inflate(R.layout.fragment_contacts, container, false)    // Inflate the layout for this fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(activity)
        // A RecyclerView draws no items until it has a layout manager, so this is set before
        // loadContacts attaches an adapter.
        recyclerView!!.layoutManager = mLayoutManager

        loadContacts()
    }

    fun loadContacts() {

        // requireView throws when there is no view, so loadContacts must only run between
        // onViewCreated and onDestroyView.
        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val url = "https://api.example:6083/altwar_centre/api/v1/contacts"

        val contactsRequest = object : StringRequest(
            url,
            Response.Listener { response ->

                val gson = Gson()
                // The body is expected to be a JSON array whose objects match Contact's fields;
                // for example "[]" gives an empty list and takes the alert branch.
                val contactsArray = gson.fromJson(response.toString(), Array<Contact>::class.java)
                var contacts: List<Contact> = contactsArray.asList()

                if (contacts.isNotEmpty()) {

                    val prefs = PreferenceHelper.defaultPrefs(requireActivity());
                    // Reads the key "LOACLE" with "en" as the default when it is absent; the
                    // non-null assertion below relies on that default.
                    val locale = prefs.getString("LOACLE", "en")

                    // The list is copied into an ArrayList because that is the type
                    // ContactsAdapter is given here.
                    val contactList: ArrayList<Contact> = ArrayList(contacts)
                    mAdapter = ContactsAdapter(requireActivity(), contactList, locale!!)
                    recyclerView!!.adapter = mAdapter

                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

                } else {

                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                    Functions.showNormalAlert("Altwar Centre", "Can't load data, try again later", requireActivity())
                }
            },
            Response.ErrorListener { error ->

                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                Functions.showNormalAlert("Altwar Centre", "Can't load data, try again later", requireActivity())
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {

                val prefs = PreferenceHelper.defaultPrefs(requireActivity())
                // Headers are built each time Volley sends the request, so they use the token
                // stored at that moment.
                val accessToken = prefs.getString("ACCESS_TOKEN", null)

                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"

                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // The first argument is the initial timeout in milliseconds, here 0; the retry count and
        // backoff multiplier keep Volley's defaults.
        contactsRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Tagging with this fragment lets cancelAll(this) in onDestroyView find the request.
        contactsRequest.tag = this
        VolleySingleton.requestQueue.add(contactsRequest)
    }

    /* Companion factory method to create a new instance of this fragment */
    companion object {

        /**
         * Takes no arguments, so the new fragment carries no arguments bundle.
         */
        fun newInstance(): ContactsFragment {

            return ContactsFragment()
        }
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
