/*
 * An Android screen that walks the user through choosing a branch, a service, a date and a time
 * from a booking REST service, then reserves that slot and opens BookTicket2Activity with the
 * choices and the returned ticket id. Each GET response is parsed with Gson into model arrays
 * whose ids and labels go into parallel lists, and index 0 of every list holds a placeholder
 * prompt. The spinner listeners and the load callbacks share those lists and the selected* fields,
 * so a list must be emptied before its load runs again. A later load can only start once the
 * choice before it is made, because its URL is built from the earlier selections.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Branch
import com.dalralio.altwarcentre.models.DateModel
import com.dalralio.altwarcentre.models.ReserveTicket
import com.dalralio.altwarcentre.models.Service
import com.dalralio.altwarcentre.models.TimeModel
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.android.synthetic.main.activity_book_ticket1.*
import org.json.JSONObject

/**
 * First booking step. Four cascading spinners are filled in the order branch, service, date, time.
 * Each choice clears everything after it, cancels the loads still due for an earlier choice and
 * loads the next list; Next reserves the chosen slot.
 */
class BookTicket1Activity : AppCompatActivity() {
    /**
     * Parallel to branchNames: index i in both lists is the same branch, and index 0 holds the
     * placeholder "0" / "Choose a branch". Spinner positions index straight into both, so the two
     * must grow and be cleared together.
     */
    var branchIds = ArrayList<String>()
    var branchNames = ArrayList<String>()
    /**
     * Parallel service lists, filled like the branch lists. serviceIds, dates and times also serve
     * as the Volley tags of their own loads, so they are cleared in place rather than reassigned;
     * cancelAll matches the tag object that was queued.
     */
    var serviceIds = ArrayList<String>()
    var serviceNames = ArrayList<String>()
    /**
     * Dates and times have no id list; the shown string is both the label and the value sent back
     * in later URLs and the reserve body.
     */
    var dates = ArrayList<String>()
    var times = ArrayList<String>()

    /**
     * An empty string means "not chosen". The Next action needs all four ids or values to be
     * non-empty, and the listeners reset the later ones to "" when an earlier choice changes.
     */
    var selectedBranchId = ""
    var selectedBranchName = ""
    /**
     * The names are kept only to pass on to BookTicket2Activity; the ids, date and time build the
     * request URLs.
     */
    var selectedServiceId = ""
    var selectedServiceName = ""
    var selectedDate = ""
    var selectedTime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_ticket1)

        toolbar.title = resources.getString(R.string.appointment)
        setSupportActionBar(toolbar)

        // The branch list is loaded once here, and loadBranches leaves its request untagged, so no
        // listener cancels it.
        loadBranches()

        spBranch.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // The load callbacks append rather than replace. Later lists must be emptied
                // before a new branch is loaded, or the old entries would stay and the positions
                // would no longer match the ids. For the same reason the loads still in flight for
                // the earlier choice are cancelled (each request is tagged with the list it fills).
                VolleySingleton.requestQueue.cancelAll(serviceIds)
                VolleySingleton.requestQueue.cancelAll(dates)
                VolleySingleton.requestQueue.cancelAll(times)
                if (serviceNames.isNotEmpty()) {
                    // Moves the spinner back to its placeholder so it no longer shows an entry
                    // from the list that is about to be emptied.
                    spService.setSelectedIndex(0)
                    selectedServiceId = ""
                    serviceNames.clear()
                    serviceIds.clear()
                }
                if (dates.isNotEmpty()) {
                    spDate.setSelectedIndex(0)
                    selectedDate = ""
                    dates.clear()
                }
                if (times.isNotEmpty()) {
                    spTime.setSelectedIndex(0)
                    selectedTime = ""
                    times.clear()
                }

                // Position 0 is the placeholder, so choosing it only clears the later lists. For
                // example, with branchIds ["0", "B1", "B2"], position 2 selects "B2" and loads its
                // services.
                if (position != 0) {
                    selectedBranchId = branchIds[position]
                    selectedBranchName = branchNames[position]
                    loadServices(selectedBranchId)
                }
            }

        })

        spService.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // A new service makes any loaded dates and times stale, so they are dropped, and
                // their loads still in flight cancelled, before the dates for this service are
                // fetched.
                VolleySingleton.requestQueue.cancelAll(dates)
                VolleySingleton.requestQueue.cancelAll(times)
                if (dates.isNotEmpty()) {
                    spDate.setSelectedIndex(0)
                    selectedDate = ""
                    dates.clear()
                }
                if (times.isNotEmpty()) {
                    spTime.setSelectedIndex(0)
                    selectedTime = ""
                    times.clear()
                }

                if (position != 0) {
                    selectedServiceId = serviceIds[position]
                    selectedServiceName = serviceNames[position]
                    // The branch id comes from the earlier choice; the dates endpoint is scoped to
                    // both branch and service.
                    loadDates(selectedBranchId, selectedServiceId)
                }
            }

        })

        spDate.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // Times depend on the date, so they are dropped, and their load still in flight
                // cancelled, whenever the date changes.
                VolleySingleton.requestQueue.cancelAll(times)
                if (times.isNotEmpty()) {
                    spTime.setSelectedIndex(0)
                    selectedTime = ""
                    times.clear()
                }

                // Position 0 is "Choose a date", so a real date starts at index 1 and
                // dates[position] is the exact string returned by the server.
                if (position != 0) {
                    selectedDate = dates[position]
                    loadTimes(selectedBranchId, selectedServiceId, selectedDate)
                }
            }

        })

        spTime.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                // The last choice starts no load; it only records the time that reserveTicket will
                // send.
                if (position != 0) {
                    selectedTime = times[position]
                }
            }

        })
    }

    /**
     * reserveTicket hides the content while the POST runs, and a successful reservation leaves it
     * hidden when the next screen opens. Restoring both views here shows the form again when the
     * user comes back.
     */
    override fun onResume() {
        super.onResume()
        llContent.visibility = View.VISIBLE
        llProgress.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_booking_next, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bt_next -> {
                // All four selections must be filled. Otherwise a Snackbar, anchored on
                // llProgress, asks for the missing options and no request is sent.
                if (selectedBranchId.isNotEmpty() && selectedServiceId.isNotEmpty() &&
                        selectedDate.isNotEmpty() && selectedTime.isNotEmpty()
                ) {
                    reserveTicket()
                } else {
                    Snackbar.make(
                        llProgress,
                        resources.getString(R.string.please_select_all_options),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * GETs the branch list and fills the first spinner. The placeholder is added first, so with
     * two branches returned branchIds becomes ["0", id1, id2].
     */
    fun loadBranches() {
        val url = "http://booking.example:8090/qwebbook/rest/schedule/branches"
        val strReq = object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response ->

                    val branchs = Gson().fromJson(response.toString(), Array<Branch>::class.java)
                    branchIds.add("0")
                    branchNames.add("Choose a branch")
                    for (branch in branchs) {
                        branchIds.add(branch.id)
                        branchNames.add(branch.name)
                    }
                    spBranch.setItems(branchNames)
                }, Response.ErrorListener { e ->
            llProgress.visibility = View.GONE
            // The progress view is hidden, though no step before this call shows it, and a generic
            // error alert is raised; the spinner stays empty.
            Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),
                    this@BookTicket1Activity)
        }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // A 0 ms initial timeout with Volley's default retry count and backoff multiplier. Every
        // request in this class uses the same policy.
        strReq.setRetryPolicy(
                DefaultRetryPolicy(
                        0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        VolleySingleton.requestQueue.add(strReq)
    }

    /**
     * GETs the services of one branch. The callback appends to serviceIds and serviceNames,
     * relying on the branch listener having cleared them first.
     */
    fun loadServices(branchId: String) {
        // The branch id is joined into the path as it stands, with no encoding.
        var url = "http://booking.example:8090/qwebbook/rest/schedule/branches/" + branchId + "/services"
        val strReq = object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response ->

                    val services = Gson().fromJson(response.toString(), Array<Service>::class.java)
                    serviceIds.add("0")
                    serviceNames.add("Choose a service")
                    for (service in services) {
                        serviceIds.add(service.id)
                        serviceNames.add(service.name)
                    }
                    spService.setItems(serviceNames)
                }, Response.ErrorListener { e ->
            llProgress.visibility = View.GONE
            Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),
                    this@BookTicket1Activity)
        }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        strReq.setRetryPolicy(
                DefaultRetryPolicy(
                        0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        )
        // Tagging with serviceIds lets the branch listener cancel this load if another branch is
        // chosen before the response arrives, so an old branch's services can't be appended to the
        // new list.
        strReq.tag = serviceIds

        VolleySingleton.requestQueue.add(strReq)
    }

    /**
     * GETs the available dates for the chosen branch and service, adding a "Choose a date"
     * placeholder at index 0 so that spinner positions line up with dates.
     */
    fun loadDates(branchId: String, serviceId: String) {
        val url = "http://booking.example:8090/qwebbook/rest/schedule/branches/" + branchId +
                "/services/" + serviceId + "/dates"
        val strReq = object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response ->

                    val availableDates = Gson().fromJson(response.toString(), Array<DateModel>::class.java)
                    dates.add("Choose a date")
                    for (availableDate in availableDates) {
                        dates.add(availableDate.date)
                    }
                    spDate.setItems(dates)
                }, Response.ErrorListener { e ->
            llProgress.visibility = View.GONE
            Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),
                    this@BookTicket1Activity)
        }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        strReq.setRetryPolicy(
                DefaultRetryPolicy(
                        0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Cancelled by tag when the branch or the service changes.
        strReq.tag = dates
        VolleySingleton.requestQueue.add(strReq)
    }

    /**
     * GETs the free times for a branch, service and date. The date string from loadDates is put
     * into the path as it stands, and times is filled like dates, with its placeholder at index 0.
     */
    fun loadTimes(branchId: String, serviceId: String, date: String) {
        val url = "http://booking.example:8090/qwebbook/rest/schedule/branches/" + branchId +
                "/services/" + serviceId + "/dates/" + date + "/times"
        val strReq = object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response ->

                    val availableTimes = Gson().fromJson(response.toString(), Array<TimeModel>::class.java)
                    times.add("Choose a time")
                    for (availableTime in availableTimes) {
                        times.add(availableTime.time)
                    }
                    spTime.setItems(times)
                }, Response.ErrorListener { e ->
            llProgress.visibility = View.GONE
            Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),
                    this@BookTicket1Activity
            )
        }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        strReq.setRetryPolicy(
                DefaultRetryPolicy(
                        0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Cancelled by tag when the branch, service or date changes.
        strReq.tag = times

        VolleySingleton.requestQueue.add(strReq)
    }

    /**
     * POSTs the reservation. The four selections appear both in the URL path and in the JSON body.
     */
    fun reserveTicket() {
        // The form is swapped for the progress view until the response arrives; each failure path
        // swaps it back.
        llContent.visibility = View.GONE
        llProgress.visibility = View.VISIBLE
        val url = "http://booking.example:8090/qwebbook/rest/schedule/branches/" + selectedBranchId + "/services/" +
                selectedServiceId + "/dates/" + selectedDate + "/times/" + selectedTime + "/reserve"

        // JSONObject(params) turns these four pairs into the request body, and the keys are sent
        // exactly as written.
        val params = HashMap<String, String>()
        params["banchPublicId"] = selectedBranchId
        params["servicePublicId"] = selectedServiceId
        params["date"] = selectedDate
        params["time"] = selectedTime

        val req = object : JsonObjectRequest(Request.Method.POST, url, JSONObject(params),
                Response.Listener { response ->

                    val ticket = Gson().fromJson(response.toString(), ReserveTicket::class.java)

                    // A non-empty publicId counts as a successful reservation. It is passed on
                    // with all selections under these extra keys; the progress view stays up until
                    // onResume restores the form.
                    if (ticket.publicId.isNotEmpty()) {
                        val intent = Intent(applicationContext, BookTicket2Activity::class.java)
                        intent.putExtra("selected_branch_id", selectedBranchId)
                        intent.putExtra("selected_branch_name", selectedBranchName)
                        intent.putExtra("selected_service_id", selectedServiceId)
                        intent.putExtra("selected_service_name", selectedServiceName)
                        intent.putExtra("selected_date", selectedDate)
                        intent.putExtra("selected_time", selectedTime)
                        intent.putExtra("public_id", ticket.publicId)
                        startActivity(intent)
                    } else {
                        // An empty publicId is handled like a network error: the form returns and
                        // the generic alert is shown.
                        llProgress.visibility = View.GONE
                        llContent.visibility = View.VISIBLE
                        Functions.showNormalAlert(
                                resources.getString(R.string.app_name),
                                resources.getString(R.string.error_message),
                                this@BookTicket1Activity
                        )
                    }
                }, Response.ErrorListener { e ->
            llProgress.visibility = View.GONE
            llContent.visibility = View.VISIBLE

            Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message),
                    this@BookTicket1Activity
            )
        }) {
            // Declares the JSON content type of the body built from params.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        req.setRetryPolicy(DefaultRetryPolicy(
                0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        VolleySingleton.requestQueue.add(req)
    }
}
