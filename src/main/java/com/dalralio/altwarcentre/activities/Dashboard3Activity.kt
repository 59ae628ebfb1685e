/*
 * Shows an operations dashboard report. It reads filter values from the launching Intent and the
 * signed-in user from shared preferences, POSTs them as JSON, and renders the returned report rows
 * in a RecyclerView. onCreate must run first, because loadData reads the fields it fills; loadData
 * is public and can be called again to reload with the same filters. The summary type picks one of
 * three adapters, an empty array shows a no-data message, and a failed request shows an alert.
 * Pressing back restarts HomeActivity in a fresh task.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.DashboardAdapter
import com.dalralio.altwarcentre.adapters.DashboardEmpMonthlyAdapter
import com.dalralio.altwarcentre.adapters.DashboardEmpPercentageAdapter
import com.dalralio.altwarcentre.models.Report
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import org.json.JSONObject

class Dashboard3Activity : AppCompatActivity() {

    private var recyclerView: RecyclerView? = null
    private var dashboardAdapter: DashboardAdapter? = null
    private var empMonthlyAdapter: DashboardEmpMonthlyAdapter? = null
    private var empPercentageAdapter: DashboardEmpPercentageAdapter? = null
    /**
     * Report filters copied from Intent extras in onCreate and sent unchanged as request body
     * values; they stay empty strings until then.
     */
    var selectedYear: String = ""
    var selectedMonthFrom: String = ""
    var selectedMonthTo: String = ""
    var selectedSummaryType : String = ""
    var selectedBranchId : String = ""
    /**
     * Read from preferences, not the Intent, and sent as user_id, while selectedUserId is sent as
     * report_user_id.
     */
    var userReferenceId : String = ""
    var selectedUserId : String = ""
    var selectedDepartmentId: String = ""
    /**
     * Holds only the token, id and mobile taken from preferences; the token feeds the
     * Authorization header.
     */
    var user: User = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard3)

        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = resources.getString(R.string.operation)
        setSupportActionBar(findViewById(R.id.toolbar))

        // All seven extras must be present: a missing one makes getStringExtra return null and the
        // !! throws, so every caller must put each of them.
        selectedYear = intent.getStringExtra("selectedYear")!!
        selectedMonthFrom = intent.getStringExtra("selectedMonthFrom")!!
        selectedMonthTo = intent.getStringExtra("selectedMonthTo")!!
        selectedSummaryType = intent.getStringExtra("selectedSummaryType")!!
        selectedBranchId = intent.getStringExtra("selectedBranchId")!!
        selectedUserId = intent.getStringExtra("selectedUserId")!!
        selectedDepartmentId = intent.getStringExtra("selectedDepartmentId")!!

        val sharedPreferences = PreferenceHelper.defaultPrefs(applicationContext)
        val accessToken = sharedPreferences.getString("ACCESS_TOKEN", null)
        val userId = sharedPreferences.getInt("USER_ID", -1)
        userReferenceId = sharedPreferences.getString("USER_REFERENCE_ID", "")!!

        user.accessToken = accessToken
        user.id = userId
        user.mobile = sharedPreferences.getString("MOBILE", "")

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        // The layout manager is set here so whichever adapter loadData attaches later can draw at
        // once.
        recyclerView!!.layoutManager = mLayoutManager

        loadData()
    }

    public fun loadData() {
        // Shows the progress area and hides any earlier error, so a repeat call starts from the
        // loading state.
        val llProgress: LinearLayout = findViewById(R.id.llProgress)
        llProgress.visibility = View.VISIBLE
        val tvError = findViewById<TextView>(R.id.tvError)
        tvError.visibility = View.GONE

        val params = HashMap<String, String>()
        // Relies on user.mobile being set in onCreate; every value is a string, so
        // JSONObject(params) yields a flat object of string fields.
        params["user_mobile"] = user.mobile!!
        params["branch_id"] = selectedBranchId
        params["user_id"] = userReferenceId
        params["year"] = selectedYear
        params["month_from"] = selectedMonthFrom
        params["month_to"] = selectedMonthTo
        params["type"] = selectedSummaryType
        params["report_user_id"] = selectedUserId
        params["department_id"] = selectedDepartmentId

        val url = "https://reports.example:6083/app/api/v1/dashboard_operation"
        val jsonArrayRequest = object : JsonArrayRequest(Request.Method.POST, url, JSONObject(params),
            { response ->
                val reports = Gson().fromJson(response.toString(), Array<Report>::class.java)
                // Language code handed to whichever adapter is built; it falls back to en when the
                // key is unset.
                val language: String = PreferenceHelper.defaultPrefs(applicationContext).getString("LOACLE", "en")!!
                if(reports.isNotEmpty()) {
                    llProgress.visibility = View.GONE
                    // The summary type decides which adapter renders the report rows
                    if(selectedSummaryType == "Department" || selectedSummaryType == "OverallB" || selectedSummaryType == "EmpWise") {
                        dashboardAdapter = DashboardAdapter(this, reports.toMutableList() as ArrayList<Report>, language)
                        recyclerView!!.adapter = dashboardAdapter
                    } else if(selectedSummaryType == "Employee" || selectedSummaryType == "Services") {
                        empMonthlyAdapter = DashboardEmpMonthlyAdapter(this, reports.toMutableList() as ArrayList<Report>, language)
                        recyclerView!!.adapter = empMonthlyAdapter
                    } else if(selectedSummaryType == "EmpPer") {
                        empPercentageAdapter = DashboardEmpPercentageAdapter(this, reports.toMutableList() as ArrayList<Report>, language)
                        recyclerView!!.adapter = empPercentageAdapter
                    }
                } else {
                    // llProgress stays visible in this branch; only pbLoading is hidden and
                    // tvError shows the no-data text.
                    val pbLoading = findViewById<ProgressBar>(R.id.pbLoading)
                    pbLoading!!.visibility = View.GONE
                    tvError.visibility = View.VISIBLE
                    tvError.text = resources.getString(R.string.no_data_found)
                }
            }, { error ->
                llProgress.visibility = View.GONE
                // The error path hides progress and reports through a dialog, leaving tvError
                // hidden and the list unchanged.
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@Dashboard3Activity)
            }) {
            // Each request attempt carries the token read in onCreate as a Bearer credential.
            override fun getHeaders(): Map<String, String> {
                return hashMapOf("Authorization" to "Bearer ${user.accessToken}")
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // Replaces Volley's default policy with an initial timeout of 0, while keeping the default
        // retry count and backoff multiplier.
        jsonArrayRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Queued on the shared queue; the callbacks above run later when the request completes, so
        // loadData returns before any data arrives.
        VolleySingleton.requestQueue.add(jsonArrayRequest)
    }

    /**
     * Does not call super: instead of finishing, it starts HomeActivity with CLEAR_TASK and
     * NEW_TASK, so the current task is cleared and home becomes the only screen.
     */
    override fun onBackPressed() {
        val intent = Intent(baseContext, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

}
