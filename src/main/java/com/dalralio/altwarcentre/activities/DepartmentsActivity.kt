/*
 * Lists departments in a three-column grid loaded from a remote endpoint. onCreate stores the
 * saved access token on user, sets up the grid, and calls loadDepartments. That method shows
 * progress and queues a Volley GET request that sends the token as a Bearer header. It then turns
 * the JSON array in the response into Department objects and builds an adapter from them; an empty
 * array or any error shows an alert instead.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.DepartmentAdapter
import com.dalralio.altwarcentre.models.Department
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_departments.*

class DepartmentsActivity : AppCompatActivity() {
    var user=User()
    private var recyclerView: RecyclerView? = null
    private var mAdapter: DepartmentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_departments)

        toolbar.title = resources.getString(R.string.gov_services)
        setSupportActionBar(toolbar)

        //get  user data
        var pref = PreferenceHelper.defaultPrefs(this)
        // The token is read once here; getHeaders reads it back from user each time the request
        // asks for headers.
        user.accessToken = pref.getString("ACCESS_TOKEN",null)


        //Grid Layout
        var mLayoutManager = GridLayoutManager(applicationContext, 3)
        mLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // mAdapter is assigned only in the response callback, and the grid asks for span
                // sizes only after an adapter is set. A view of type 2 takes two of the three
                // columns, so items of types 1 and 2 fill one row together.
                return when (mAdapter!!.getItemViewType(position)) {
                    2 -> 2
                    else -> 1
                }
            }
        })

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.setLayoutManager(mLayoutManager)


        loadDepartments()





    }



    /*
    * This method is fetching json data from url
    * and parsing json data to ArrayList of type Department
    * */
    fun loadDepartments() {
        llProgress.visibility = View.VISIBLE
        // Clears any earlier error text before a new load begins.
        tvError.visibility = View.GONE


        val url = "https://portal.example:6083/api/v1/departments"
        // The three-argument StringRequest constructor issues a GET request; both listeners are
        // called on the main thread, so they can update views directly.
        val arrayRequest = object : StringRequest(url, Response.Listener { response ->
            val departmentsArray: Array<Department> = Gson().fromJson(response.toString(), Array<Department>::class.java)
            if (departmentsArray.size > 0) {
                // Each successful load builds a new adapter from a mutable copy of the parsed
                // array.
                mAdapter = DepartmentAdapter(this@DepartmentsActivity, ArrayList(departmentsArray.toList()))
                recyclerView!!.setAdapter(mAdapter)
                llProgress.visibility = View.GONE
                tvError.visibility = View.GONE
            } else {
                // On an empty array the progress view is hidden and any earlier adapter stays in
                // place.
                llProgress.visibility = View.GONE
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.no_data_found), this@DepartmentsActivity)
            }
        }, Response.ErrorListener { error ->
            llProgress.visibility = View.GONE
            // Every Volley failure, whatever its cause, shows the same generic alert.
            Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@DepartmentsActivity)

        }) {

            override fun getBodyContentType(): String {
                return "application/json"
            }

            //passing some request headers
            override fun getHeaders(): Map<String, String> {
                // A new map is built on each call, so the header always uses the current
                // user.accessToken.
                val params = HashMap<String, String>()
                params["Authorization"] = "Bearer " + user.accessToken
                return params
            }

        }
        // Sets the initial timeout to 0 ms and keeps Volley's default retry count and backoff
        // multiplier.
        arrayRequest.setRetryPolicy(
                DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        )
        // The request runs only once it is added to the shared queue; until a callback arrives,
        // the progress view stays visible.
        VolleySingleton.requestQueue.add(arrayRequest)

    }





}
