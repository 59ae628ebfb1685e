/*
 * Builds a queue summary screen from four chained Volley requests: two branch lists, then two sets
 * of queue variables, and the last callback turns each branch's stat record into totals, averages
 * and rows for a RecyclerView. Each step is sent from the success callback of the one before, so
 * loadBranches is the entry point, called when the view is created and on swipe-to-refresh. The
 * callbacks add to fields, so each run first resets them. Every request is tagged with the
 * fragment so onDestroyView can cancel whatever is pending.
 */
package com.dalralio.altwarcentre.fragments

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.QueueSummaryAdapter
import com.dalralio.altwarcentre.models.Branch
import com.dalralio.altwarcentre.models.BranchQueueData
import com.dalralio.altwarcentre.models.QueueVariable
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.fragment_queue_summary.*
import org.json.JSONObject

/**
 * The fragment is its own refresh listener, so a swipe calls onRefresh, which reruns the whole
 * chain.
 */
class QueueSummaryFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener  {

    private var recyclerView: RecyclerView? = null

    /**
     * Filled by two requests in turn: every branch from the first list, then only the entry with
     * id "29" from the second.
     */
    val branches = mutableListOf<Branch>()
    /**
     * A var because the variables response replaces the list outright, and one more variable is
     * appended after it.
     */
    var queueVariables = mutableListOf<QueueVariable>()
    /**
     * One row per branch and matching variable, in branch order, zero-filled when the record is
     * not from today.
     */
    val branchData = mutableListOf<BranchQueueData>()

    var totalWaiting = 0
    var totalServed = 0
    var avgWaiting = 0
    var avgTrnTime = 0

    /**
     * Sums of per-branch averages, later divided by the number of branches with today's stats.
     */
    var avgWaitingTotal = 0
    var avgTrnTotal = 0

    var waitingPerOpen = 0

    var totalOpened = 0

    private var mAdapter: QueueSummaryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_queue_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)

        val mLayoutManager = LinearLayoutManager(requireActivity())
        recyclerView!!.layoutManager = mLayoutManager
        
        swipeRefreshLayout.setOnRefreshListener(this)
        loadBranches()
    }

    fun loadBranches() {
        // Reset first: the callbacks add to these fields, so without this a refresh would count
        // every branch twice.
        totalWaiting = 0
        totalServed = 0
        avgWaiting = 0
        avgTrnTime = 0

        avgWaitingTotal = 0
        avgTrnTotal = 0

        waitingPerOpen = 0
        totalOpened = 0

        queueVariables.clear()
        branches.clear()
        branchData.clear()

        swipeRefreshLayout.isRefreshing = true

        val branchesRequest = BranchesRequest(this, "http://203.0.113.10:8080/qsystem/rest/managementinformation/v2/branches", "http://203.0.113.10:8080/qsystem/rest/managementinformation/v2/branches",
                Response.Listener {response ->
                    val branches = Gson().fromJson(response.toString(), Array<Branch>::class.java)
                    // An empty branch list ends the chain here, so no variables are fetched and
                    // the RecyclerView keeps whatever adapter it had.
                    if(branches.size > 0) {
                        for (b in branches) {
                            // The lambda's local branches shadows the field, so this.branches is
                            // needed to reach the field.
                            this.branches.add(b)
                        }
                        loadTasheelBranches()
                    }
                    else
                    {
                        if(swipeRefreshLayout.isRefreshing)
                            swipeRefreshLayout.isRefreshing = false
                    }
                },
                Response.ErrorListener {
                    if(swipeRefreshLayout.isRefreshing)
                        swipeRefreshLayout.isRefreshing = false

                    // Only this first request tells the user about a failure; the later error
                    // listeners do nothing, so the chain just stops there.
                    Functions.showNormalAlert(resources.getString(R.string.app_name),
                            resources.getString(R.string.error_message), requireActivity())
                })
        // Zero initial timeout with Volley's default retry count and backoff multiplier; all four
        // requests get the same policy.
        branchesRequest.retryPolicy = DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        branchesRequest.tag = this
        VolleySingleton.requestQueue.add(branchesRequest)
    }

    fun loadTasheelBranches() {
        val tasheelBranchesRequest = TasheelBranchesRequest(this, "http://203.0.113.10:8080/opspanel/rest/managementinformation/v2/branches", "http://203.0.113.10:8080/opspanel/rest/managementinformation/v2/branches",
            Response.Listener {response ->
                val branches = Gson().fromJson(response.toString(), Array<Branch>::class.java)
                if(branches.size > 0) {
                    for (b in branches) {
                        // Only one id is taken from this second list; any other branch it returns
                        // is dropped.
                        if(b.id == "29")
                            this.branches.add(b)
                    }
                }
                // Called even when this list is empty, unlike the first step.
                loadQueueVariables()
            },
            TasheelBranchesErrorListener)
        tasheelBranchesRequest.retryPolicy = DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tasheelBranchesRequest.tag = this
        VolleySingleton.requestQueue.add(tasheelBranchesRequest)
    }

    fun loadQueueVariables() {
        val variablesRequest = QueueVariablesRequest(this, "http://203.0.113.10:8080/rest/entrypoint/variables", "http://203.0.113.10:8080/rest/entrypoint/variables",
                Response.Listener {response ->
                    val variables = Gson().fromJson(response.toString(), Array<QueueVariable>::class.java)
                    if(variables.size > 0) {
                        // Replaces the list; an empty response leaves the list that loadBranches
                        // cleared.
                        this.queueVariables = variables.toMutableList()
                    }
                    loadTasheelVariables()
                },
                QueueVariablesErrorListener)
        variablesRequest.retryPolicy = DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        variablesRequest.tag = this
        VolleySingleton.requestQueue.add(variablesRequest)
    }

    fun loadTasheelVariables() {
        val url = "http://203.0.113.10:8080/opspanel/rest/entrypoint/variables/branchStatInfo_29"
        val params: HashMap<String, String> = HashMap()
        // GET with an empty JSON object as body; this answer is a single variable, not an array.
        val tasheelVariablesRequest = TasheelVariablesRequest(this, url, params, Request.Method.GET, url, JSONObject(params),
                Response.Listener { response ->
                    val variable = Gson().fromJson(response.toString(), QueueVariable::class.java)
                    this.queueVariables.add(variable)
                    var openCount = 0
                    for(b in branches)
                        for(v in queueVariables) {
                            // A branch gets one row for each variable whose name is this prefix
                            // plus its id: none if nothing matches, two if two variables match.
                            if(v.name == "branchStatInfo_" + b.id) {
                                // The value is an @-separated record: index 0 is a yyyyMMdd date,
                                // 1 a time as a plain integer, and 2 to 8 the counts read below.
                                val data = v.value.split("@")
                                // Builds "yyyy-MM-dd " with a trailing space, which isToday trims
                                // off.
                                val day = data[0].substring(0, 4) + "-" + data[0].substring(4, 6) + "-" + data[0].substring(6, 8) + " "
                                var time: String = day
                                // Pads the time to four digits and puts a colon before the last
                                // two: 930 becomes "09:30" and 45 becomes "00:45".
                                if (data[1].toInt() < 1000)
                                    time += "0"
                                if (data[1].toInt() < 100)
                                    time += "0"
                                time += data[1].substring(0, data[1].length - 2) + ":"
                                time += data[1].substring(data[1].length - 2)

                                // Only records dated today add to the totals and to openCount;
                                // older ones give a zeroed row that still shows their time.
                                if(isToday(day) == true) {
                                    openCount += 1
                                    val served = data[5]
                                    val waiting = data[2]
                                    totalWaiting += waiting.toInt()
                                    totalServed += served.toInt()

                                    // Average wait is field 4 over the waiting count in field 2;
                                    // the transaction average below is field 6 over the served
                                    // count in field 5.
                                    val avgWTime = getAvg(data[4].toInt(), data[2].toInt())

                                    avgWaitingTotal += avgWTime

                                    val avgTTime = getAvg(data[6].toInt(), data[5].toInt())

                                    avgTrnTotal += avgTTime

                                    val opened = data[7]
                                    totalOpened += opened.toInt()
                                    val closed = data[8]

                                    branchData.add(BranchQueueData(b.name, time, served.toInt(), waiting.toInt(), avgWTime, avgTTime, opened.toInt(), closed.toInt()))
                                }
                                else
                                {
                                    branchData.add(BranchQueueData(b.name, time, 0, 0, 0, 0, 0, 0))
                                }
                            }
                        }

                    // The averages are means of per-branch averages, not weighted by customers:
                    // branches averaging 3 and 6 give 9 / 2 = 4 with integer division.
                    if(openCount > 0) {
                        avgWaiting = avgWaitingTotal / openCount
                        avgTrnTime = avgTrnTotal / openCount
                        // A separate guard, because today's records can all carry 0 in field 7,
                        // and dividing by that would fail.
                        waitingPerOpen = if (totalOpened > 0) totalWaiting / totalOpened else 0
                    }
                    else
                    {
                        avgWaiting = 0
                        avgTrnTime = 0
                        waitingPerOpen = 0
                    }


                    mAdapter = QueueSummaryAdapter(getAllRows())
                    recyclerView!!.adapter = mAdapter

                    if(swipeRefreshLayout.isRefreshing)
                        swipeRefreshLayout.isRefreshing = false
                },
                TasheelVariablesErrorListener)
        tasheelVariablesRequest.retryPolicy = DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tasheelVariablesRequest.tag = this
        VolleySingleton.requestQueue.add(tasheelVariablesRequest)
    }

    fun isToday(date: String): Boolean {
        // Parsed in the device's default time zone; DateUtils.isToday then compares it with the
        // current local day.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val d: Date = formatter.parse(date.trim())
        return DateUtils.isToday(d.time)
    }

    /**
     * Divides value by div times 60 with integer division: value 1800 and div 10 give 1800 / 600 =
     * 3. A div of zero or less returns 0 instead of dividing.
     */
    fun getAvg(value: Int, div: Int): Int {

        if(div > 0)
        {
            val avg = value / (div * 60)

            return avg
        }
        else
        {
            return 0
        }
    }

    companion object {

        fun newInstance(): QueueSummaryFragment {
            return QueueSummaryFragment()
        }
    }

    /**
     * The adapter gets a fixed row order: the waiting/served bar chart, three gauges, then one row
     * per entry in branchData.
     */
    private fun getAllRows(): MutableList<QueueSummaryAdapter.IRow> {
        val rows = mutableListOf<QueueSummaryAdapter.IRow>()
        rows.add(QueueSummaryAdapter.BarChartRow(totalWaiting, totalServed))
        rows.add(QueueSummaryAdapter.GaugeRow("Average Waiting Time", avgWaiting))
        rows.add(QueueSummaryAdapter.GaugeRow("Average Transaction Time", avgTrnTime))
        rows.add(QueueSummaryAdapter.GaugeRow("Customers Waiting per Open Counter", waitingPerOpen))

        for(b in branchData)
            rows.add(QueueSummaryAdapter.BranchDataRow(b))

        return rows
    }

    override fun onRefresh() {
        loadBranches()
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
