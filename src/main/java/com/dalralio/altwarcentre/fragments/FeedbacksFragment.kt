/*
 * Shows the signed-in user's feedback entries in a list, fetched from the server each time the
 * fragment starts, and offers a menu action to write new feedback. onViewCreated reads the stored
 * user id and token into user, onStart then calls loadFeedbacks, and that method posts a Volley
 * request whose listeners swap the loading, error and list views. The request is tagged with the
 * fragment so onStop can cancel it. The new-feedback action opens FeedbackActivity only when the
 * stored login flag is set, otherwise it shows an alert.
 */
package com.dalralio.altwarcentre.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.FeedbackActivity
import com.dalralio.altwarcentre.adapters.FeedbackAdapter
import com.dalralio.altwarcentre.models.Feedback
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class FeedbacksFragment : Fragment() {

    /**
     * Filled from preferences in onViewCreated; only its id is sent in the request body.
     */
    var user = User()
    private var mAdapter: FeedbackAdapter? = null
    private var recyclerView: RecyclerView? = null

    companion object {
        fun newInstance(): FeedbacksFragment {
            return FeedbacksFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so the host calls onCreateOptionsMenu and routes item clicks to
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_feedbacks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(activity)
        // The list has a layout manager from here on, but it gets an adapter only when a load
        // returns entries.
        recyclerView!!.layoutManager = layoutManager
        val defaultPreferences = PreferenceHelper.defaultPrefs(requireContext())
        val accessToken = defaultPreferences.getString("ACCESS_TOKEN",null)
        // Falls back to -1 when no id is stored, so the request then sends "-1".
        val userId = defaultPreferences.getInt("USER_ID",-1)
        user.accessToken = accessToken
        user.id = userId
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_feedback, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.new_feed -> {
                val defaultPreferences = PreferenceHelper.defaultPrefs(requireActivity())
                // The login flag alone decides between opening the editor and showing the login
                // alert.
                if (defaultPreferences.getBoolean("IS_LOGINED",false)) {
                    startActivity(Intent(requireContext(), FeedbackActivity::class.java))
                }
                else {
                    val appName = resources.getString(R.string.app_name)
                    val message = resources.getString(R.string.login_message_feedback)
                    Functions.showNormalAlert(appName, message, requireActivity())
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart follows onViewCreated, so user.id is already set when the request is built.
        loadFeedbacks()
    }

    // A load still under way when the fragment stops is dropped; onStart loads again
    override fun onStop() {
        super.onStop()
        VolleySingleton.requestQueue.cancelAll(this)
    }

    /**
     * Shows the loading views and hides the error text, then queues the request; the listeners
     * update the views on the main thread once the server answers.
     */
    fun loadFeedbacks() {
        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
        val params = HashMap<String, String>()
        // A stored id of 42 gives the JSON body {"id":"42"}, with the id sent as a string.
        params["id"] = user.id.toString()
        val postRequest =
            object : JsonArrayRequest(Method.POST, "https://backend.example:6083/altwar_centre/api/v1/feedbacks", JSONObject(params), Response.Listener<JSONArray>{ response ->
                val feedbacksList = Gson().fromJson(response.toString(), Array<Feedback>::class.java)
                // An empty array counts as "nothing to show": the spinner is hidden and the error
                // text is shown.
                if(feedbacksList.isNotEmpty()) {
                    // A new adapter replaces any earlier one on every successful load, so the list
                    // always holds the latest response.
                    mAdapter = FeedbackAdapter(requireActivity(), ArrayList(feedbacksList.toList()))
                    recyclerView!!.adapter = mAdapter
                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
                } else {
                    // llProgress stays visible here, with only the spinner inside it hidden.
                    requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                }

            }, Response.ErrorListener { error ->
                requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                // A failed request leaves the same views as an empty result, so the user cannot
                // tell the two apart.
                requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            })
            {
                override fun getHeaders(): Map<String, String> {
                    // The token is read again from preferences when Volley asks for headers, not
                    // taken from user.accessToken.
                    val defaultPreferences =
                        PreferenceHelper.defaultPrefs(requireActivity())
                    val access_token = defaultPreferences.getString("ACCESS_TOKEN",null)
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Authorization"] = "Bearer $access_token"
                    return headers
                }
                override fun getBodyContentType(): String {
                    return "application/json"
                }
            }
        // The first argument is the initial timeout in milliseconds; the retry count and backoff
        // multiplier are the library defaults.
        val policy: RetryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.setRetryPolicy(policy);
        // The tag lets onStop cancel this request through cancelAll(this).
        postRequest.tag = this

        VolleySingleton.requestQueue.add(postRequest)

    }


}
