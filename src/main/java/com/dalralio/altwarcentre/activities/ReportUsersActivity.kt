/*
 * Fetches a list of users from the server and shows it in a list that the toolbar search box
 * filters. onCreate sets up the toolbar and list, then calls loadData. loadData parses the
 * response with Gson into ReportUser objects and hands them to ReportUserAdapter. Each search
 * keystroke is saved in query and passed to the adapter's filter. The menu can be built before the
 * response arrives, so loadData applies the saved query again once the adapter exists.
 */
package com.dalralio.altwarcentre.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.ReportUserAdapter
import com.dalralio.altwarcentre.models.ReportUser
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

class ReportUsersActivity : AppCompatActivity() {
    /**
     * Stays null until a non-empty response arrives, so the search listener reaches it only
     * through safe calls.
     */
    private var mAdapter: ReportUserAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var query = ""    // the search typed so far, applied again when the users arrive
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_users)
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.title = resources.getString(R.string.users)
        setSupportActionBar(findViewById(R.id.toolbar))
        val mLayoutManager = LinearLayoutManager(applicationContext)
        recyclerView!!.layoutManager = mLayoutManager
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu must be non-null here, or the !! throws.
        menuInflater.inflate(R.menu.menu_search, menu!!)
        super.onCreateOptionsMenu(menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling, since filtering
            // already happens on every text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // this is your adapter that will be filtered
                query = newText
                // Any exception from filtering is caught and dropped, but query already holds the
                // new text for the next load.
                try {
                    mAdapter?.filter?.filter(newText)
                } catch (e: Exception) {
                }

                return false
            }
        })
        return true
    }

    fun loadData() {
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE
        // The request is a POST with no body parameters, and its response arrives as a raw string
        // expected to hold a JSON array.
        val usersRequest: StringRequest = object : StringRequest(Method.POST, "http://api.example:6075/billing.api//api/getrecords/getallusers", Response.Listener { response ->
            val reportUsersArray = Gson().fromJson(response.toString(), Array<ReportUser>::class.java)
            // With an empty array the adapter is left unchanged, the progress view is hidden and
            // an alert is shown, while tvError stays hidden.
            if (reportUsersArray.isNotEmpty()) {
                // The language comes from the "LOACLE" preference and falls back to "en" when the
                // key is absent.
                val language = PreferenceHelper.defaultPrefs(applicationContext).getString("LOACLE", "en")
                // toMutableList on an array yields an ArrayList, so this cast succeeds.
                mAdapter = ReportUserAdapter(this@ReportUsersActivity, reportUsersArray.toMutableList() as ArrayList<ReportUser>, language!!)
                recyclerView!!.adapter = mAdapter
                // For example, if "ab" was typed while loading, the new list is narrowed to "ab"
                // as soon as it is shown.
                if (query.isNotEmpty()) mAdapter!!.filter.filter(query)
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                findViewById<TextView>(R.id.tvError).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.no_data_found), this@ReportUsersActivity)
            }
        }, Response.ErrorListener { error ->
            findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
            // Only Volley request failures reach here, and the error object is not used.
            Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@ReportUsersActivity)
        }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // This replaces Volley's default policy, keeping its default retry count and backoff
        // multiplier.
        val policy: RetryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        usersRequest.retryPolicy = policy
        // The request runs asynchronously, and Volley delivers both listeners on the main thread.
        VolleySingleton.requestQueue.add(usersRequest)
    }

    /**
     * Back always ends the screen with RESULT_CANCELED and an empty intent, without calling super.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }
}
