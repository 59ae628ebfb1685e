/*
 * Shows branch summaries from a server in a swipe-to-refresh list, filtered by a department
 * spinner. The spinner position indexes the parallel lists departmentNames and departmentValues,
 * and the chosen value is kept in selectedVal. Both the spinner listener and onRefresh use
 * selectedVal to choose between the all-departments request and the one-department request.
 * onViewCreated must fill user from preferences before any load, because the requests read
 * user.mobile and the access token from it. Every request is tagged with the fragment, so
 * onDestroyView can cancel whatever is still pending.
 */
package com.dalralio.altwarcentre.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.Dashboard2Activity
import com.dalralio.altwarcentre.adapters.Dashboard1Adapter
import com.dalralio.altwarcentre.models.BranchSummary
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.jaredrummler.materialspinner.MaterialSpinner
import org.json.JSONArray
import org.json.JSONObject

class TransactionsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private var recyclerView: RecyclerView? = null
    /**
     * Overwritten in onViewCreated from preferences and sent as user_id by the all-departments
     * load.
     */
    var userReferenceId = "00000000-0000-0000-0000-000000000000"
    private var mAdapter: Dashboard1Adapter? = null
    var departmentNames: ArrayList<String> = java.util.ArrayList()
    var departmentValues: ArrayList<String> = java.util.ArrayList()
    var user:User = User()
    /**
     * Holds the department value for the current spinner choice, and "0" means all departments. It
     * starts at "0" to match the first load in onViewCreated.
     */
    var selectedVal = "0"

    companion object {
        fun newInstance(): TransactionsFragment {
            return TransactionsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_tranactions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first keeps each list at 13 entries when the view is created again for the same
        // fragment instance. Otherwise the spinner would show repeated names.
        departmentNames.clear()
        departmentValues.clear()
        departmentNames.add("All departments");
        departmentNames.add("Mohre");
        departmentNames.add("Dubai courts");
        departmentNames.add("Domestic works");
        departmentNames.add("Amer - Immigration");
        departmentNames.add("Medical");
        departmentNames.add("Emirates ID");
        departmentNames.add("Al tabu trustee");
        departmentNames.add("Al adheed centre");
        departmentNames.add("Esnad business services");
        departmentNames.add("Ejari");
        departmentNames.add("DED");
        departmentNames.add("Civil defense");

        // Values pair with names by index, so "Dubai courts" at position 2 maps to "2". Both lists
        // must stay the same length and order.
        departmentValues.add("0");
        departmentValues.add("1");
        departmentValues.add("2");
        departmentValues.add("3");
        departmentValues.add("4");
        departmentValues.add("5");
        departmentValues.add("6");
        departmentValues.add("7");
        departmentValues.add("8");
        departmentValues.add("9");
        departmentValues.add("10");
        departmentValues.add("11");
        departmentValues.add("12");

        val sharedPrefUser: SharedPreferences = PreferenceHelper.defaultPrefs(requireActivity())
        // Missing keys fall back to defaults: a null token, id -1 and an empty mobile. An empty
        // mobile still passes the user.mobile!! checks in the loads.
        val userAccessToken = sharedPrefUser.getString("ACCESS_TOKEN", null)
        val userId = sharedPrefUser.getInt("USER_ID", -1)
        val userMobile = sharedPrefUser.getString("MOBILE", "")
        userReferenceId = sharedPrefUser.getString("USER_REFERENCE_ID", "")!!

        // The user must be filled here before the spinner listener or the load below can run,
        // since both read from it.
        user.accessToken = userAccessToken
        user.id = userId
        user.mobile = userMobile;
        recyclerView = view.findViewById(R.id.recyclerView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(requireActivity())
        recyclerView!!.layoutManager = mLayoutManager

        requireView().findViewById<MaterialSpinner>(R.id.spDepartments).setItems(departmentNames)

        requireView().findViewById<MaterialSpinner>(R.id.spDepartments).setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any?> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // The position indexes departmentValues directly. Position 0 calls the
                // all-departments load, and any other position sends its value as mapping_id.
                selectedVal = departmentValues[position];
                if (selectedVal == "0") {
                    loadData()
                } else {
                    loadData(selectedVal)
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        // Initial load covers all departments, which matches selectedVal starting at "0".
        loadData();

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        //inflate menu layout
        inflater.inflate(R.menu.menu_dashboard_1, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ic_next -> {
                // Opens the next dashboard screen. Returning true marks the menu item as handled.
                startActivity(Intent(getActivity(), Dashboard2Activity::class.java));
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Load the dashboard summary of all departments from api
     */
    fun loadData() {
        // The refresh spinner stays on until the success or error listener turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true;
        val params = HashMap<String, String>()
        // The body becomes a JSON object with user_mobile and user_id, built from params by
        // JSONObject.
        params["user_mobile"] = user.mobile!!
        params["user_id"] = userReferenceId
        val request: DashboardMainRequest = DashboardMainRequest(this@TransactionsFragment, "https://api.example:6083/centre/api/v1/dashboard_main", params, Request.Method.POST, "https://api.example:6083/centre/api/v1/dashboard_main", JSONObject(params), Response.Listener<JSONArray> { responses ->
            val branchSummaries = Gson().fromJson(responses.toString(), Array<BranchSummary>::class.java)
            val prefs = PreferenceHelper.defaultPrefs(requireActivity())

            // The locale is passed to the adapter and defaults to "en" when the "LOACLE" key is
            // absent.
            val locale = prefs.getString("LOACLE", "en")
            if (branchSummaries.size > 0) {
                recyclerView!!.visibility = View.VISIBLE;
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // A new adapter replaces the old one on every reply. The cast holds because
                // Kotlin's toMutableList on an array returns an ArrayList.
                mAdapter = Dashboard1Adapter(requireActivity(), branchSummaries.toMutableList() as ArrayList<BranchSummary>, locale!!)
                recyclerView!!.adapter = mAdapter
            } else {
                // When there are no rows, the list is hidden and the llProgress area is reused to
                // show the no-data message with its progress bar hidden.
                recyclerView!!.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvError).text = resources.getString(R.string.no_data_found)
            }
            // The spinner is cleared only if it is still showing.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, Response.ErrorListener { error: VolleyError? ->
            requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            val alertTitle = resources.getString(R.string.app_name)
            val alertMessage = resources.getString(R.string.error_message)
            // On any network or parse error the list is left as it was, and an alert with the app
            // name as title is shown.
            Functions.showNormalAlert(alertTitle, alertMessage, requireActivity())
        })
        // The first argument is the initial timeout in milliseconds; the retry count and backoff
        // factor use Volley's defaults.
        request.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // This tag is what cancelAll in onDestroyView matches on.
        request.tag = this
        VolleySingleton.requestQueue.add(request)
    }

    /**
     * Loads one department, sending mappingId as mapping_id in place of user_id, and calls the
     * department-wise endpoint. The reply handling is the same as in the all-departments load.
     */
    fun loadData(mappingId: String) {

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true;
        val params = HashMap<String, String>()
        // The body JSON has user_mobile and mapping_id only. No user reference id is sent here.
        params["user_mobile"] = user.mobile!!
        params["mapping_id"] = mappingId
        val request: DepartmentDashboardRequest = DepartmentDashboardRequest(this@TransactionsFragment, "https://api.example:6083/centre/api/v1/dashboard_dept_wise", params, Request.Method.POST, "https://api.example:6083/centre/api/v1/dashboard_dept_wise", JSONObject(params), Response.Listener<JSONArray> { responses ->
            val branchSummaries = Gson().fromJson(responses.toString(), Array<BranchSummary>::class.java)
            val prefs = PreferenceHelper.defaultPrefs(requireActivity())

            val locale = prefs.getString("LOACLE", "en")
            if (branchSummaries.size > 0) {
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                recyclerView!!.visibility = View.VISIBLE;
                // Each reply replaces the adapter, so rows from an earlier department never mix
                // with the new ones.
                mAdapter = Dashboard1Adapter(requireActivity(), branchSummaries.toMutableList() as ArrayList<BranchSummary>, locale!!)
                recyclerView!!.adapter = mAdapter
            } else {
                recyclerView!!.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvError).text = resources.getString(R.string.no_data_found)
            }
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, Response.ErrorListener { error: VolleyError? ->
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            // Only the llProgress area is hidden. The list keeps whatever it showed before the
            // failed request.
            requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
            val alertTitle = resources.getString(R.string.app_name)
            val alertMessage = resources.getString(R.string.error_message)
            Functions.showNormalAlert(alertTitle, alertMessage, requireActivity())

        })
        request.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        request.tag = this
        VolleySingleton.requestQueue.add(request)
    }

    override fun onRefresh() {
        // Dropping the adapter empties the list at once, so old rows are not shown while the new
        // request runs.
        recyclerView!!.adapter = null;
        // Uses the same choice as the spinner listener, so a pull refresh reloads whichever
        // department is selected.
        if (selectedVal == "0") {
            loadData()
        } else {
            loadData(selectedVal);
        }
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
