/*
 * Shows the signed-in user's feedback list and lets them start a new one. onCreate sets up the
 * toolbar and a vertical RecyclerView, then copies the access token and user id from default
 * preferences into user. onResume calls loadFeedbacks each time the screen comes back, so the list
 * is fetched again after returning from the new-feedback screen opened from the menu.
 * loadFeedbacks posts the user id with a bearer header, then either binds a fresh FeedbackAdapter
 * or shows an alert.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.FeedbackAdapter
import com.dalralio.altwarcentre.models.Feedback
import com.dalralio.altwarcentre.models.User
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

class FeedbacksActivity : AppCompatActivity() {

    /**
     * Filled in onCreate; loadFeedbacks reads user.id, which works because onCreate always runs
     * before onResume.
     */
    var user:User = User()

    private var mAdapter: FeedbackAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)
        recyclerView = findViewById(R.id.recyclerView)
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.feedback_title)
        setSupportActionBar(findViewById(R.id.toolbar))
        val mLayoutManager = LinearLayoutManager(applicationContext)

        recyclerView!!.setLayoutManager(mLayoutManager)
        this.user.accessToken = PreferenceHelper.defaultPrefs(applicationContext)["ACCESS_TOKEN", null]
        // If USER_ID was never saved, the default -1 is kept and later sent as the id "-1".
        this.user.id = PreferenceHelper.defaultPrefs(applicationContext)["USER_ID", -1]!!

    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate means a feedback added in FeedbackActivity appears
        // on return.
        loadFeedbacks()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_feedback, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.getItemId()) {
            // Opens the new-feedback screen; returning true marks the menu item as handled.
            R.id.new_feed -> {
                val intent = Intent(baseContext, FeedbackActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun loadFeedbacks() {
        // Progress is shown and the error text hidden before the request; both callbacks hide the
        // progress again.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val params = HashMap<String, String>()
        // The body carries the id as a string, so user id 42 is sent as {"id":"42"}.
        params["id"] = this.user.id.toString()

        val myReq: JsonArrayRequest = object : JsonArrayRequest(
                Request.Method.POST, "https://api-host.example:6083/altwar_centre/api/v1/feedbacks",
                JSONObject(params),
                Response.Listener<JSONArray> { response: JSONArray ->
                    run {
                        // Parsing json array response
                        val gson = Gson()
                        // Gson maps the JSON array onto Feedback objects, then it becomes an
                        // ArrayList for the adapter.
                        val feedbacks = gson.fromJson(response.toString(), Array<Feedback>::class.java).toMutableList() as ArrayList<Feedback>
                        // On an empty array no adapter is set, so any list from an earlier load
                        // stays on screen beneath the alert.
                        if(feedbacks.size > 0) {
                            mAdapter = FeedbackAdapter(this@FeedbacksActivity, feedbacks)
                            recyclerView!!.setAdapter(mAdapter)
                            findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                            findViewById<TextView>(R.id.tvError).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                            Functions.showNormalAlert("Altwar Centre", "No feedback found", this@FeedbacksActivity)
                        }
                    }
                },
                Response.ErrorListener { error ->

                    findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                    // Every Volley error, whether network, timeout or HTTP status, ends in this
                    // same generic alert.
                    Functions.showNormalAlert("Altwar Centre", resources.getString(R.string.error_message), this@FeedbacksActivity)

                }) {

            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // The token is read from preferences again at send time rather than from user, so
                // a missing token is sent as "Bearer null".
                headers["Authorization"] = "Bearer " + PreferenceHelper.defaultPrefs(applicationContext)["ACCESS_TOKEN", null]
                return headers
            }

            // Declares the body as JSON to match the JSONObject built from params.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Sets 0 as the initial timeout in milliseconds, with Volley's default retry count and
        // backoff multiplier.
        myReq.setRetryPolicy(DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // Queuing is asynchronous; Volley delivers the listener callbacks on the main thread,
        // which makes the view changes inside them valid.
        VolleySingleton.requestQueue.add(myReq)
    }

}
