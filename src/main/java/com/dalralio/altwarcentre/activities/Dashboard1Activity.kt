/*
 * Shows a per-branch dashboard list fetched from a backend, either for all departments or for one
 * department picked in a spinner. onCreate fills two parallel department lists, loads the user's
 * token and mobile from preferences, wires up the spinner and swipe-to-refresh, then starts the
 * all-departments load. Spinner picks and refreshes both go through selectedVal: "0" calls the
 * no-argument loadData, and any other value calls loadData with that value as the mapping id. Each
 * load posts through a request class that reads the token back from this activity's user field.
 * Its callbacks then swap in a new adapter or show an empty or error state.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.Dashboard1Adapter
import com.dalralio.altwarcentre.models.BranchSummary
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.android.synthetic.main.activity_dashboard1.*
import org.json.JSONObject

class Dashboard1Activity : AppCompatActivity() ,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Replaced with a fresh adapter on each non-empty response; it is never reused across loads.
     */
    private var mAdapter: Dashboard1Adapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Overwritten from preferences in onCreate before any request sends it as user_id.
     */
    var userReferenceId = "31a28152-6fb4-4376-9621-413e84bb0283"
    /**
     * departmentNames and departmentValues are parallel lists: spinner position i maps to
     * departmentValues[i], so both must keep the same order and length.
     */
    var departmentNames = ArrayList<String>()
    var departmentValues = ArrayList<String>()
    /**
     * Current department value, where "0" means all departments; onRefresh reads it to repeat the
     * last selection.
     */
    var selectedVal = "0"
    /**
     * Shared with the request classes, which read accessToken from it when they build the
     * Authorization header.
     */
    var user = User()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard1)
        toolbar.title = resources.getString(R.string.operation)
        setSupportActionBar(findViewById(R.id.toolbar))

        // These must be filled before spDepartments.setItems, which shows them in this order.
        departmentNames.add("All departments")
        departmentNames.add("Mohre")
        departmentNames.add("Dubai courts")
        departmentNames.add("Domestic works")
        departmentNames.add("Amer - Immigration")
        departmentNames.add("Medical")
        departmentNames.add("Emirates ID")
        departmentNames.add("Al tabu trustee")
        departmentNames.add("Al adheed centre")
        departmentNames.add("Esnad business services")
        departmentNames.add("Ejari")
        departmentNames.add("DED")
        departmentNames.add("Civil defense")

        // For example, picking "Medical" at position 5 selects "5", which is then sent as
        // mapping_id.
        departmentValues.add("0")
        departmentValues.add("1")
        departmentValues.add("2")
        departmentValues.add("3")
        departmentValues.add("4")
        departmentValues.add("5")
        departmentValues.add("6")
        departmentValues.add("7")
        departmentValues.add("8")
        departmentValues.add("9")
        departmentValues.add("10")
        departmentValues.add("11")
        departmentValues.add("12")

        // The user fields must be set here before loadData runs, because loadData dereferences
        // user.mobile with !!.
        val preferences =
            PreferenceHelper.defaultPrefs(applicationContext)
        val access_token = preferences.getString("ACCESS_TOKEN", null)
        val userId = preferences.getInt("USER_ID", -1)
        userReferenceId = preferences.getString("USER_REFERENCE_ID", "")
        user.accessToken = access_token
        user.id = userId
        user.mobile = preferences.getString("MOBILE", "")

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        // Set before any adapter is attached so rows can be laid out when a response arrives.
        recyclerView!!.layoutManager = mLayoutManager

        spDepartments.setItems(departmentNames)
        spDepartments.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // Sends "0" to the all-departments endpoint and any other value to the
                // department-wise one.
                selectedVal = departmentValues[position]
                if(selectedVal.equals("0")){
                    loadData()
                }else{
                    loadData(selectedVal)
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(this)


        // The first load is for "All departments", matching selectedVal's starting value "0".
        loadData()
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard_1, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
          
            // Opens Dashboard2Activity and returns true to mark the item as handled; other items
            // fall back to the default handling.
            R.id.ic_next -> {
                val next = Intent(applicationContext, Dashboard2Activity::class.java)
                startActivity(next)
                true
            }
            else -> super.onOptionsItemSelected(item)


        }

    }


    /**
     * Loads the summary across all departments, sending the mobile number and the reference id as
     * user_id. user.mobile must be non-null, or the !! throws before any request is made.
     */
    fun loadData() {

        // Turned on here so the first load from onCreate also shows the refresh indicator; both
        // callbacks turn it off again.
        swipeRefreshLayout.isRefreshing = true

        val params = HashMap<String, String>()
        params.put("user_mobile", user.mobile!!)
        params["user_id"] = userReferenceId

        // The request body is a JSON object built from the same params map.
        val mDashboardRequest = MainDashboardRequest(this@Dashboard1Activity,
            "https://dashboard-api.example:6083/altwar_centre/api/v1/dashboard_main",
            params,
            Request.Method.POST,
            "https://dashboard-api.example:6083/altwar_centre/api/v1/dashboard_main",
            JSONObject(params),
            Response.Listener { response ->
                val gson = Gson()
                // Gson parses the response array straight into BranchSummary objects.
                val dashboardResponse: Array<BranchSummary> = gson.fromJson(
                    response.toString(),
                    Array<BranchSummary>::class.java
                )
                // The stored language code, defaulting to "en", is passed to the adapter.
                val lang = PreferenceHelper.defaultPrefs(applicationContext).getString(
                    "LOACLE",
                    "en"
                )
                if (dashboardResponse.isNotEmpty()) {
                    //Fine data response
                    recyclerView!!.visibility = View.VISIBLE
                    llProgress.visibility = View.GONE
                    mAdapter = Dashboard1Adapter(
                        this@Dashboard1Activity,
                        dashboardResponse.toMutableList() as ArrayList<BranchSummary>,lang
                    )
                    recyclerView!!.adapter = mAdapter
                } else {
                    // For an empty result the list is hidden, and the llProgress container is
                    // reused to show the no-data text with its progress bar hidden.
                    recyclerView!!.visibility = View.GONE
                    llProgress.visibility = View.VISIBLE
                    pbLoading.visibility = View.GONE
                    tvError.visibility = View.VISIBLE
                    tvError.text = resources.getString(R.string.no_data_found)
                }
                if (swipeRefreshLayout.isRefreshing)
                    swipeRefreshLayout.isRefreshing = false
            },
            Response.ErrorListener { error ->
                llProgress.visibility = View.GONE
                if (swipeRefreshLayout.isRefreshing)
                    swipeRefreshLayout.isRefreshing = false

                // On failure the progress area is hidden, the refresh indicator is stopped and a
                // generic error dialog is shown.
                Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),this@Dashboard1Activity
                )

            })

        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier.
        mDashboardRequest.retryPolicy =
            DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.requestQueue.add(mDashboardRequest)
    }


    /**
     * Follows the same flow as loadData() but posts mappingId to the department-wise endpoint and
     * sends no user_id.
     */
    fun loadData(mappingId: String) {

        swipeRefreshLayout.isRefreshing = true

        val params = HashMap<String, String>()

        params.put("user_mobile",user.mobile!!)
        params["mapping_id"] = mappingId

        val mDeptDashboardRequest = DeptDashboardRequest(this@Dashboard1Activity,
            "https://dashboard-api.example:6083/altwar_centre/api/v1/dashboard_dept_wise",
            params,
            Request.Method.POST,
            "https://dashboard-api.example:6083/altwar_centre/api/v1/dashboard_dept_wise",
            JSONObject(params),
            Response.Listener { response ->
                val gson = Gson()
                val dashboardResponse: Array<BranchSummary> = gson.fromJson(
                    response.toString(),
                    Array<BranchSummary>::class.java
                )
                val lang = PreferenceHelper.defaultPrefs(applicationContext).getString(
                    "LOACLE",
                    "en"
                )
                if (dashboardResponse.isNotEmpty()) {
                    //Fine data response
                    llProgress.visibility = View.GONE
                    recyclerView!!.visibility = View.VISIBLE
                    mAdapter = Dashboard1Adapter(
                        this@Dashboard1Activity,
                        dashboardResponse.toMutableList() as ArrayList<BranchSummary>,
                        lang
                    )
                    recyclerView!!.adapter = mAdapter
                } else {
                    recyclerView!!.visibility = View.GONE
                    llProgress.visibility = View.VISIBLE
                    pbLoading.visibility = View.GONE
                    tvError.visibility = View.VISIBLE
                    tvError.text = resources.getString(R.string.no_data_found)
                }
                if (swipeRefreshLayout.isRefreshing)
                    swipeRefreshLayout.isRefreshing = false

            },
            Response.ErrorListener { error ->
                if (swipeRefreshLayout.isRefreshing)
                    swipeRefreshLayout.isRefreshing = false
                llProgress.visibility = View.GONE

                Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),this@Dashboard1Activity
                )


            })

        mDeptDashboardRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.requestQueue.add(mDeptDashboardRequest)
    }

    override fun onRefresh() {
        // Clears the adapter first so the old rows vanish while the reload runs.
        recyclerView!!.adapter = null
        if(selectedVal.equals("0"))
            loadData()
        else
            loadData(selectedVal)
    }


}
