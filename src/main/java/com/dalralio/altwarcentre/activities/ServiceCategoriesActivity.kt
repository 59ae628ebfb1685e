/*
 * Shows the service categories that belong to one reference id passed in the launching intent.
 * onCreate sets up the toolbar and list, reads the "ref_id" extra and calls loadCategories.
 * loadCategories POSTs that id as JSON with a bearer token from shared preferences. The JSON array
 * it gets back is parsed again with Gson into ServiceCategory objects for ServiceCategoryAdapter.
 * The progress view is shown while the request runs and hidden on every outcome, and an empty
 * result or a failure ends in an alert.
 */
package com.dalralio.altwarcentre.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.ServiceCategoryAdapter
import com.dalralio.altwarcentre.models.ServiceCategory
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

class ServiceCategoriesActivity : AppCompatActivity() {
    /**
     * Stays null until a non-empty response arrives.
     */
    private var mAdapter: ServiceCategoryAdapter? = null
    private var recyclerView: RecyclerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_categories)
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.title = resources.getString(R.string.categories)
        setSupportActionBar(findViewById(R.id.toolbar))
        val mLayoutManager = LinearLayoutManager(applicationContext)
        recyclerView!!.layoutManager = mLayoutManager
        val ref_id = intent.getStringExtra("ref_id")
        // Callers must put a "ref_id" extra, or the !! throws before any request is made.
        loadCategories(ref_id!!)
    }

    fun loadCategories(refId: String) {
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE
        // For example, a refId of "42" gives the body {"ref_id":"42"}.
        val params: MutableMap<String, String> = HashMap()
        params["ref_id"] = refId
        // The app's JsonArrayRequest takes the params object as the body and hands the success
        // listener a JSONArray.
        val categoriesRequest: JsonArrayRequest = object : JsonArrayRequest(Method.POST, "https://api.example:6083/altwar_centre/api/v1/service_categories",
                JSONObject(params),
                Response.Listener { response: JSONArray ->
                    val serviceCategoryArray = Gson().fromJson(response.toString(), Array<ServiceCategory>::class.java)
                    // The JSONArray is turned back into text so Gson can map each element onto
                    // ServiceCategory.
                    if (serviceCategoryArray.isNotEmpty()) {
                        // The locale comes from the same "LOACLE" preference used elsewhere,
                        // defaulting to "en".
                        val language = PreferenceHelper.defaultPrefs(applicationContext).getString("LOACLE", "en")
                        // toMutableList on an array yields an ArrayList, so this cast succeeds.
                        mAdapter = ServiceCategoryAdapter(this@ServiceCategoriesActivity, serviceCategoryArray.toMutableList() as ArrayList<ServiceCategory>, language!!)
                        recyclerView!!.adapter = mAdapter
                        findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                        findViewById<TextView>(R.id.tvError).visibility = View.GONE

                    } else {
                        findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                        // An empty list hides the progress view and shows a no-data alert instead
                        // of tvError.
                        Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.no_data_found), this@ServiceCategoriesActivity)

                    }
                },
                Response.ErrorListener { error ->
                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    // Request failures get the same alert, and the error itself is ignored.
                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@ServiceCategoriesActivity)
                }
        ) {
            override fun getHeaders(): Map<String, String> { // Usually, your tokens starts with "Bearer" word, If so code should look like this
                // But make sure that there is a space between "Bearer" and "Token"
                val sharedPrefs: SharedPreferences? = PreferenceHelper.defaultPrefs(applicationContext)
                // The token is read each time Volley asks for headers, so it is the value stored
                // at send time that is used.
                val accessToken = sharedPrefs!!.getString("ACCESS_TOKEN", null)
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }

            // This matches the JSON body built from params.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // Volley's default retry count and backoff multiplier are kept, with only the first
        // argument changed.
        val policy: RetryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        categoriesRequest.retryPolicy = policy
        // The request is queued on the shared queue, and its listeners update the views once
        // Volley delivers the result.
        VolleySingleton.requestQueue.add(categoriesRequest)
    }
}
