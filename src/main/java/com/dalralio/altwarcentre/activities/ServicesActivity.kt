/*
 * Lists the services for the department and category passed in the intent, with a toolbar search
 * box that filters the list. onCreate sets up the RecyclerView and starts loadServices.
 * loadServices posts both values and builds a ServiceAdapter from the returned array. The menu can
 * exist before the reply arrives, so typed text is kept in query and applied again once the
 * adapter exists. Until then, filter calls do nothing because mAdapter is null. An empty reply or
 * a failed request hides the progress view and shows an alert instead of a list.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.ServiceAdapter
import com.dalralio.altwarcentre.models.Service
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class ServicesActivity : AppCompatActivity() {

    /**
     * Stays null until the first non-empty response, and is replaced on each later non-empty load.
     */
    private var mAdapter: ServiceAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var query = ""    // the search typed so far, applied again when the services arrive

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services)

        recyclerView = findViewById(R.id.recyclerView)
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.services)
        setSupportActionBar(findViewById(R.id.toolbar));

        val mLayoutManager = LinearLayoutManager(applicationContext)
        // The layout manager is set here, before any adapter, so the list can be laid out as soon
        // as the response assigns one.
        recyclerView!!.layoutManager = mLayoutManager

        // Both intent extras go straight into the request body as department_id and category_name.
        loadServices(intent.getStringExtra("dept_id"),intent.getStringExtra("category_name"))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu)
        // The search item comes from menu_search, and its action view is cast to the AndroidX
        // SearchView.
        val search: MenuItem = menu!!.findItem(R.id.action_search);
        val searchView: SearchView = search.actionView as SearchView
        searchView.queryHint = resources.getString(R.string.service)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                // The text is stored before filtering, so an adapter created later can still apply
                // it.
                query = newText
                try {
                    // Before the list loads, mAdapter is null and the safe calls do nothing; any
                    // exception thrown while filtering is swallowed.
                    mAdapter?.filter?.filter(newText)
                }catch (e: Exception){}
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        // Returning true makes the inflated menu visible.
        return true
    }

    fun loadServices(deptId: String, categoryName: String) {

        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        // Hides any earlier error view while a new load runs.
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        var params = HashMap<String,String>()
        params["department_id"] = deptId
        params["category_name"] = categoryName

        val method = Request.Method.POST
        val url = "https://api.example:6083/service_centre/api/v1/services"

        // The project's JsonArrayRequest takes a JSONObject body and delivers a JSONArray to the
        // listener.
        val  jsonRequest: JsonArrayRequest = object: JsonArrayRequest(method, url, JSONObject(params),
            Response.Listener<JSONArray> { response ->

                var services = Gson().fromJson(response.toString(), Array<Service>::class.java)

                // An empty array leaves any existing adapter untouched and only shows the no-data
                // alert.
                if(services.size>0) {
                    val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                    // The language falls back to "en" when nothing is stored. It is handed to the
                    // adapter, which receives each new list.
                    var lang = prefs.getString("LOACLE","en")

                    mAdapter = ServiceAdapter(this@ServicesActivity, services.toMutableList() as ArrayList<Service>,lang!!)
                    recyclerView!!.adapter = mAdapter
                    // If the user typed "oil" before the reply arrived, the list appears already
                    // filtered by "oil".
                    if (query.isNotEmpty()) mAdapter!!.filter.filter(query)

                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    findViewById<TextView>(R.id.tvError).visibility = View.GONE
                }else{
                    // The error text view is not shown here; the alert is the only feedback for an
                    // empty result.
                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    var title = resources.getString(R.string.app_name)
                    var message = resources.getString(R.string.no_data_found)
                    Functions.showNormalAlert(title, message, this@ServicesActivity)
                }
            },
            Response.ErrorListener { error ->

                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // A failed request gets the same alert layout as an empty result, but with the
                // general error message.
                var title = resources.getString(R.string.app_name)
                var message = resources.getString(R.string.error_message)
                Functions.showNormalAlert(title, message, this@ServicesActivity)

            }
        ){
            // The body built from params is sent as JSON.
            override fun getBodyContentType(): String {
                return "application/json"
            }

            // Sends the stored access token as a bearer token
            override fun getHeaders(): MutableMap<String, String> {
                // The token is looked up in preferences each time the headers are built.
                val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                var token: String? = prefs.getString("ACCESS_TOKEN",null)
                return hashMapOf("Authorization" to "Bearer $token")
            }
        }

        // Volley's initial timeout in milliseconds is overridden here, and the retry count and
        // backoff stay at the defaults.
        jsonRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.requestQueue.add(jsonRequest)
    }
}
