/*
 * Shows the signed-in user's transactions in a list, lets the user filter them from a search box,
 * and posts feedback on a transaction. onCreate copies the access token, user id and mobile from
 * preferences into user, then calls loadTransactions. That method POSTs the id and mobile, parses
 * the returned JSON array with Gson and builds the adapter from it. The search text is kept in
 * query, so a filter typed before the response arrives is still applied once the adapter exists.
 * onFeedbackSubmit sends a rating and text for one transaction, using the same bearer token as the
 * list request.
 */
package com.dalralio.altwarcentre.activities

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
import com.dalralio.altwarcentre.adapters.TransactionAdapter
import com.dalralio.altwarcentre.interfaces.FeedbackServiceCaller
import com.dalralio.altwarcentre.models.Transaction
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class TransactionsActivity:AppCompatActivity(), FeedbackServiceCaller   {

    private var recyclerView: RecyclerView? = null
    private var mAdapter: TransactionAdapter? = null
    private var query = ""    // the search typed so far, applied again when the transactions arrive
    /**
     * Filled in onCreate; both requests read its id, mobile and access token for their bodies and
     * Authorization headers.
     */
    var user = User()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedbacks)

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val mToolBar=findViewById<View>(R.id.toolbar) as Toolbar
        mToolBar.title=resources.getString(R.string.transactions)
        setSupportActionBar(findViewById(R.id.toolbar))

        val mLayoutManager = LinearLayoutManager(applicationContext)

        recyclerView!!.layoutManager = mLayoutManager

        val prefs = PreferenceHelper.defaultPrefs(applicationContext)

        val accessToken: String? = prefs["ACCESS_TOKEN", null]
        // The cast and !! throw when no USER_ID is stored, so this screen requires a saved
        // session.
        val userId: Int = (prefs["USER_ID", null] as Int?)!!

        user.accessToken = accessToken
        user.id = userId

        val mobile: String? = prefs["MOBILE", null]
        // As with USER_ID, a missing MOBILE preference throws here.
        user.mobile = mobile!!

        // Called only after user is filled, because the request body and headers read from it.
        loadTransactions()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        super.onCreateOptionsMenu(menu)

        val searchItem = menu!!.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView

        // The hint asks for an invoice number, which is the value the adapter's filter is given.
        searchView.queryHint = resources.getString(R.string.invoice_number)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Stored first because mAdapter stays null until the response arrives, and the ?.
                // chain then does nothing.
                query = newText
                try {
                    mAdapter?.filter?.filter(newText)
                } catch (e: Exception) {

                }

                // Returning false leaves the SearchView's default handling in place.
                return false
            }
        }); return true
    }

    fun loadTransactions(){

        // Shows the progress view and hides the error view until one of the listeners runs.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val url: String = "https://backend.example:6083/altwar_centre/api/v1/transactions"

        val params = HashMap<String, String>()

        // The body is a JSON object of strings, for example id 42 is sent as "42".
        params["id"] = user.id.toString()

        params["mobile"] = user.mobile.toString()

        val transactionsRequest = object : JsonArrayRequest(Request.Method.POST, url, JSONObject(params),

                Response.Listener<JSONArray> {
                    response ->

                    val transaction=Gson().fromJson(response.toString(), Array<Transaction>::class.java)

                    // An empty array shows an alert instead of a list, and any earlier adapter is
                    // left on the RecyclerView.
                    if (transaction.isNotEmpty()){
                    mAdapter = TransactionAdapter(this,(transaction.toMutableList()) as ArrayList<Transaction> )

                    recyclerView!!.adapter = mAdapter!!
                    // Reapplies text typed while the request was pending, so the new list matches
                    // the search box.
                    if (query.isNotEmpty()) mAdapter!!.filter.filter(query)

                    findViewById<LinearLayout>(R.id.llProgress).visibility=View.GONE

                        findViewById<TextView>(R.id.tvError).visibility=View.GONE

                    }
                    else{
                        findViewById<LinearLayout>(R.id.llProgress).visibility=View.GONE

                        val title:String = resources.getString(R.string.app_name)

                        val errorMessage:String = resources.getString(R.string.no_transaction_found)

                        Functions.showNormalAlert(title,errorMessage,this)
                    }
                },

                Response.ErrorListener { error ->

                    findViewById<LinearLayout>(R.id.llProgress).visibility=View.GONE

                    // A failed request shows the same "no transaction found" message as an empty
                    // result.
                    val title:String = resources.getString(R.string.app_name)

                    val errorMessage:String = resources.getString(R.string.no_transaction_found)

                    Functions.showNormalAlert(title,errorMessage,this)


                }) {

            override fun getHeaders(): MutableMap<String, String>? {
                val headers =  HashMap<String,String>()
                // The token is read each time the headers are built, so the value held in user at
                // send time is used.
                headers["Authorization"] = "Bearer " + user.accessToken
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Sets an initial timeout of 0 ms and keeps Volley's default retry count and backoff
        // multiplier.
        transactionsRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // The request runs asynchronously, and the listeners above run when it completes.
        VolleySingleton.requestQueue.add(transactionsRequest)
    }

    /**
     * Sends a rating and text for one invoice. Nothing happens on success, and any failure shows a
     * generic error alert.
     */
    override fun onFeedbackSubmit(transactionId: Int, rating: Int, feedback: String) {
        val url: String = "https://backend.example:6083/altwar_centre/api/v1/send_feedback"

        val params = HashMap<String, String>()

        // All four fields are sent as JSON strings, for example rating 4 becomes "4".
        params["user_id"] = user.id.toString()

        params["invoice_id"] = transactionId.toString()

        params["rating"] = rating.toString()

        params["feedback"] = feedback

        val feedbackRequest = object : JsonObjectRequest(Request.Method.POST, url, JSONObject(params),

                Response.Listener<JSONObject> {
                    // The response is ignored, so a successful submission does not change the UI.
                    response ->

                    },

                Response.ErrorListener { error ->

                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this)
                }) {

            // Same bearer header as the transactions request.
            override fun getHeaders(): MutableMap<String, String>? {
                val headers =  HashMap<String,String>()
                headers["Authorization"] = "Bearer " + user.accessToken
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        feedbackRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        VolleySingleton.requestQueue.add(feedbackRequest)
    }

}
