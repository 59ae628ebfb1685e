/*
 * Fetches countries from a remote endpoint with Volley and lists them in a RecyclerView that a
 * toolbar search box filters. The JSON reply is parsed with Gson and wrapped in a CountryAdapter,
 * using the language stored under "LOACLE". The menu and the reply can arrive in either order, so
 * the search text is kept in query and reapplied once the adapter exists. An empty list or a
 * request error ends in an alert.
 */
package com.dalralio.altwarcentre.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.CountryAdapter
import com.dalralio.altwarcentre.models.Country
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_countries.*

class CountriesActivity : AppCompatActivity() {
    // Set in onCreate before loadCountries runs, so the response listener can rely on it with !!.
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)


        recyclerView = findViewById(R.id.recyclerView)


        /*<<<<<<<<<<<<<<<<<<<<<<   Set top bar title >>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
        toolbar.setTitle(resources.getString(R.string.countries))
        setSupportActionBar(toolbar)

        val mLayoutManager = LinearLayoutManager(applicationContext)
        recyclerView!!.layoutManager = mLayoutManager

        loadCountries()

    }

    private var mAdapter: CountryAdapter? = null
    private var query = ""    // the search typed so far, applied again when the countries arrive

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        super.onCreateOptionsMenu(menu)

        // mAdapter is set only after loadCountries receives a non-empty list; until then a search
        // is only kept in query.
        var mSearchView = menu!!.findItem(R.id.action_search).actionView as SearchView
        mSearchView.queryHint = "Search"
        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submission to the SearchView's default behaviour;
                // filtering happens on each text change instead.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                query = newText
                // Before the adapter exists this does nothing, and query is applied later, when
                // the list arrives.
                mAdapter?.filter?.filter(newText)
                return false
            }
        })

        return true
    }


    /*   Load all countries */
    fun loadCountries() {

        // Shows progress and clears any earlier error before the request; each outcome hides the
        // progress view again.
        llProgress.visibility = View.VISIBLE
        tvError.visibility = View.GONE

        val url = "https://api.example:6083/centre/api/v1/countries"
        val stringRequest = object : StringRequest(url, Response.Listener<String> { response ->


            val gson = Gson()
            // Gson expects the body to be a top-level JSON array of Country objects.
            val countries = gson.fromJson(response, Array<Country>::class.java)
            if (countries.size > 0) {
                val pref = PreferenceHelper.defaultPrefs(applicationContext)
                // Falls back to "en" when no language has been stored.
                val language = pref.getString("LOACLE", "en")
                mAdapter = CountryAdapter(this@CountriesActivity, ArrayList(countries.toList()), language)
                recyclerView!!.setAdapter(mAdapter)
                // For example, if "ger" was typed while the request was pending, the filter runs
                // with "ger" as soon as the adapter is set.
                if (query.isNotEmpty()) mAdapter!!.filter.filter(query)
                llProgress.visibility = View.GONE
                tvError.visibility = View.GONE

            } else {
                llProgress.visibility = View.GONE
                val message = resources.getString(R.string.no_data_found)
                val heading = resources.getString(R.string.app_name)

                Functions.showNormalAlert(heading, message, this@CountriesActivity)

            }
        }, Response.ErrorListener { volleyError ->

            llProgress.visibility = View.GONE
            val message = resources.getString(R.string.error_message)
            val heading = resources.getString(R.string.app_name)
            Functions.showNormalAlert(heading, message, this@CountriesActivity)


        }) {
            // Declares a JSON content type, although this GET request sends no body.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Volley's default timeout, so a server that never answers ends in the error alert (0 would
        // mean no timeout with Volley's HttpURLConnection stack).
        stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        )

        // Uses the shared queue set up by VolleySingleton.initConfig at application start; Volley
        // delivers the listeners on the main thread, so they can update views.
        VolleySingleton.requestQueue.add(stringRequest)

    }

    override fun onBackPressed() {
        // No country is returned when leaving through Back.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }


}
