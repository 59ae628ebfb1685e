/*
 * Shows the details of one service that the previous screen passed in as JSON. onCreate decodes
 * the "service" extra and calls loadServiceDetails with its id. That method posts the id to the
 * details endpoint and fills the title, details, charge and status views from the reply. A
 * progress layout covers the content until the reply arrives. The text is English or Arabic
 * depending on the stored "LOACLE" preference.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Service
import com.dalralio.altwarcentre.models.ServiceDetails
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import org.json.JSONObject

class ServiceDetailsActivity : AppCompatActivity() {

    /**
     * Starts as an empty Service so the field is non-null; onCreate replaces it before its id is
     * read.
     */
    var service:Service = Service()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_details)
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.service_details)
        setSupportActionBar(findViewById(R.id.toolbar));
        var services =  intent.getStringExtra("service")
        // The extra must hold a Service serialized as JSON, because only its id is used to fetch
        // the full details.
        service = Gson().fromJson(services, Service::class.java)
        loadServiceDetails(service.id)
    }

    fun loadServiceDetails(id: String) {

        // Progress stays visible and content hidden until one of the two listeners below runs.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE

        var params = HashMap<String,String>()
        // The request body becomes the JSON object {"ID": id}.
        params["ID"] = id

        val method = Request.Method.POST
        val url = "https://api.example:6083/service_centre/api/v1/service_details"

        // This is an anonymous subclass so the content type and headers can be overridden.
        val jsonRequest:JsonObjectRequest = object:JsonObjectRequest(method, url, JSONObject(params),
            Response.Listener<JSONObject> { response ->

                var serviceDetails = Gson().fromJson(response.toString(), ServiceDetails::class.java)
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE

                // Only the exact value "en" selects English, and a missing preference defaults to
                // "en". Any other stored value shows the Arabic fields and label.
                if(PreferenceHelper.defaultPrefs(applicationContext).getString("LOACLE", "en") == "en"){
                    findViewById<TextView>(R.id.tvTitle).text = serviceDetails.serviceName
                    findViewById<TextView>(R.id.tvDetails).text = serviceDetails.serviceDetails
                    findViewById<TextView>(R.id.tvCharge).text = "Total amount: "+serviceDetails.totalAmount
                }else{
                    findViewById<TextView>(R.id.tvTitle).text = serviceDetails.serviceNameArabic
                    findViewById<TextView>(R.id.tvDetails).text = serviceDetails.serviceDetailsArabic
                    findViewById<TextView>(R.id.tvCharge).text = "المجموع : "+serviceDetails.totalAmount
                }

                // The status line is filled only on an exact match with this string; any other
                // value clears it.
                if(serviceDetails.isFixed == "Amount is not fixed"){
                    findViewById<TextView>(R.id.tvStatus).text = resources.getString(R.string.amount_not_fixed)
                }else{
                    findViewById<TextView>(R.id.tvStatus).text = ""
                }

            },
            Response.ErrorListener { error ->

                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // The content layout was hidden before the request and stays hidden, so only the
                // alert is visible after a failure.
                Functions.showNormalAlert("Service Centre", "Can't load data, try again later", this@ServiceDetailsActivity)

            }
        ){
            override fun getBodyContentType(): String {
                return "application/json"
            }

            // Sends the stored access token as a bearer token
            override fun getHeaders(): MutableMap<String, String> {
                // The token is read from preferences each time Volley builds the headers, not once
                // when the request is created.
                val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                var token: String? = prefs.getString("ACCESS_TOKEN",null)
                return hashMapOf("Authorization" to "Bearer $token")
            }
        }

        // The first argument replaces Volley's initial timeout in milliseconds, and the retry
        // count and backoff keep Volley's defaults.
        jsonRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.requestQueue.add(jsonRequest)
    }
}
