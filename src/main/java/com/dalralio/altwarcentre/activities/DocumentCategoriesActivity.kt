/*
 * Shows a list of document categories fetched from a server. On creation the activity sets up the
 * toolbar and a vertical RecyclerView, then loadCategories shows a progress view and queues a
 * Volley GET whose headers carry a bearer token read from preferences. The JSON array response is
 * parsed with Gson into DocumentCategory objects and handed, with a stored locale, to
 * DocumentCategoryAdapter. An empty array or a network error hides the progress view and shows an
 * alert instead.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.DocumentCategoryAdapter
import com.dalralio.altwarcentre.models.DocumentCategory
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

class DocumentCategoriesActivity : AppCompatActivity() {
    /**
     * Assigned only when a non-empty response arrives, so it stays uninitialised until then.
     */
    private lateinit var mAdapter: DocumentCategoryAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_categories)

        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.my_documents)
        setSupportActionBar(findViewById(R.id.toolbar))

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // recyclerView must be initialised first, because the response listener sets its adapter.
        loadCategories()
    }

    fun loadCategories() {
        // Resets both views so that a repeated call starts again from the loading state.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        var url = "https://api.example:6083/sample_app/api/v1/document_categories"
        val sr: StringRequest = object :
            StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->

                val categories = Gson().fromJson(response.toString(), Array<DocumentCategory>::class.java)

                // For example, a response of [] parses to a size-0 array and takes the alert
                // branch, leaving the list without an adapter.
                if (categories.size > 0) {
                    // The locale falls back to en when the key is absent from preferences, so the
                    // adapter receives a non-null value.
                    val locale =
                        PreferenceHelper.defaultPrefs(applicationContext).getString("LOACLE", "en")

                    mAdapter =
                        DocumentCategoryAdapter(this@DocumentCategoriesActivity, ArrayList(categories.toMutableList()), locale!!)
                    recyclerView.adapter = mAdapter

                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    findViewById<TextView>(R.id.tvError).visibility = View.GONE

                } else {
                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                    Functions.showNormalAlert(
                        "Sample App",
                        "Can't load data, try again later",
                        this@DocumentCategoriesActivity
                    )
                }
            }, Response.ErrorListener { error ->
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                Functions.showNormalAlert(
                    "Sample App",
                    "Can't load data, try again later",
                    this@DocumentCategoriesActivity
                )
            }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }

            // Volley calls this when the request is performed, so each request reads the token
            // currently stored in preferences.
            override fun getHeaders(): Map<String, String> {
                val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                val access_token = prefs.getString("ACCESS_TOKEN", null)

                val params: MutableMap<String, String> = HashMap()
                params.put("Authorization", "Bearer $access_token")

                return params
            }
        }

        val socketTimeout = 0 // initial timeout in milliseconds
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        sr.retryPolicy = policy

        // Volley delivers both listeners on the main thread by default, which is why they can
        // change views directly.
        VolleySingleton.requestQueue.add(sr)
    }
}
