/*
 * Shows the documents of one category. onCreate titles the toolbar with the category name from the
 * launching intent, sets up the list, then calls loadDocuments with the category id. loadDocuments
 * posts the category id and the stored user id to the documents endpoint, with the stored access
 * token as a bearer header. The JSON array that comes back is mapped by Gson to Documents and
 * handed to DocumentAdapter; an empty array or any failed request shows an alert instead. The
 * progress layout is shown before the request and hidden in both callbacks, so every path ends
 * with it hidden.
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
import com.dalralio.altwarcentre.adapters.DocumentAdapter
import com.dalralio.altwarcentre.models.Documents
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

class DocumentsActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_categories)

        // The name comes from the "category_name" extra and goes on the toolbar before the toolbar
        // becomes the support action bar.
        findViewById<Toolbar>(R.id.toolbar).title = intent.getStringExtra("category_name")
        setSupportActionBar(findViewById(R.id.toolbar))

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // A missing "category_id" extra is sent as an empty string, not as null.
        loadDocuments(intent.getStringExtra("category_id") ?: "")
    }

    fun loadDocuments(categoryId: String) {
        // Showing progress and hiding the error view at the start of each call means a repeated
        // load begins from the same state as the first.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val prefs = PreferenceHelper.defaultPrefs(applicationContext)
        val params = HashMap<String, String>()
        params["category_id"] = categoryId
        // The user id is stored as an Int and sent as text; when none is stored, "-1" is sent.
        params["user_id"] = prefs.getInt("USER_ID", -1).toString()

        // The params map becomes the JSON object body, and JsonArrayRequest requires the answer to
        // be a JSON array.
        val request = object : JsonArrayRequest(Request.Method.POST, "https://api.example:6083/sample_app/api/v1/documents",
            JSONObject(params),
            Response.Listener<JSONArray> { response ->
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // Gson maps each array element to one Documents, so an empty array gives a
                // zero-length result and takes the alert branch.
                val documents = Gson().fromJson(response.toString(), Array<Documents>::class.java)
                if (documents.isNotEmpty()) {
                    // The adapter is set only when there is data, so on an empty answer the list
                    // keeps whatever adapter it had, which is none on a first load.
                    recyclerView.adapter = DocumentAdapter(this@DocumentsActivity, ArrayList(documents.toList()))
                } else {
                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.no_data_found), this@DocumentsActivity)
                }
            },
            Response.ErrorListener {
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // Volley routes network failures, non-2xx statuses and bodies that are not a JSON
                // array here. All of them get the same generic message.
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@DocumentsActivity)
            }) {
            override fun getHeaders(): Map<String, String> {
                // Volley asks for headers when it sends the request, so the token used is the one
                // stored at that moment.
                return hashMapOf("Authorization" to "Bearer " + prefs.getString("ACCESS_TOKEN", null))
            }
        }
        // The initial timeout of 0 is passed to the connection, where zero means waiting without a
        // limit. Retry count and backoff keep Volley's defaults.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // VolleySingleton.initConfig must already have run; otherwise reading the lateinit queue
        // throws.
        VolleySingleton.requestQueue.add(request)
    }
}
