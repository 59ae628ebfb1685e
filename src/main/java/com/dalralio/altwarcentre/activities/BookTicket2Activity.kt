/*
 * Collects the customer's contact details for an appointment picked on earlier screens, asks for
 * confirmation, then books it through two chained network calls. onCreate reads the branch,
 * service, date, time and public id from the launching intent and fills the form from stored
 * preferences. The menu's next item checks the required fields and opens a confirmation dialog,
 * whose OK button calls confirmTicket. confirmTicket posts the customer to the scheduling server
 * and calls sendBookingInfo only when the reply carries a non-empty externalId; that call sends
 * the reference message and, on success, opens BookTicket3Activity. llContent and llProgress are
 * always switched as a pair, so only one of them shows while a request is running.
 */
package com.dalralio.altwarcentre.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.ConfirmTicket
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import org.json.JSONObject

class BookTicket2Activity : AppCompatActivity() {

    /**
     * These selections are filled from the intent extras in onCreate and reused in three places:
     * the dialog text, the message sent to the customer, and the extras passed to the next screen.
     */
    var selectedBranchId: String = ""
    var selectedBranchName: String = ""
    var selectedServiceId: String = ""
    var selectedServiceName: String = ""
    var selectedDate: String = ""
    var selectedTime: String = ""
    /**
     * publicId becomes a path segment of the confirm URL.
     */
    var publicId: String = ""
    /**
     * referenceId stays empty until confirmTicket receives a non-empty externalId. It is then used
     * in the message text and forwarded to the next screen.
     */
    var referenceId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setContentView(R.layout.activity_book_ticket2)
        // Instantiate the ToolBar
        var toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.appointment)
        setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))

        // These keys must match the extras the previous screen puts on the intent.
        selectedBranchId = intent.getStringExtra("selected_branch_id")
        selectedBranchName = intent.getStringExtra("selected_branch_name")
        selectedServiceId = intent.getStringExtra("selected_service_id")
        selectedServiceName = intent.getStringExtra("selected_service_name")
        selectedDate = intent.getStringExtra("selected_date")
        selectedTime = intent.getStringExtra("selected_time")
        publicId = intent.getStringExtra("public_id")

        var preferences = PreferenceHelper.defaultPrefs(this)

        // Stored profile values prefill the form. The plus sign added to the mobile number for
        // display is removed again by replace in both requests, so the server receives only the
        // digits that are shown.
        var fName = preferences.getString("USER_FNAME", null)
        var lName = preferences.getString("USER_LNAME", null)
        var mobile = preferences.getString("MOBILE", null)
        var email = preferences.getString("EMAIL_ID", null)

        findViewById<EditText>(R.id.etFName).setText(fName)
        findViewById<EditText>(R.id.etLName).setText(lName)
        findViewById<EditText>(R.id.etMobile).setText("+" + mobile)
        findViewById<EditText>(R.id.etEmail).setText(email)

    }

    /**
     * Inflates the menu that holds bt_next, the only item this activity handles itself.
     */
    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_booking_next, menu)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.getItemId()

        // Only first name, last name, mobile and email are required. etRemarks may be left empty
        // and is sent as an empty notes string.
        if (id == R.id.bt_next) {
            if (findViewById<EditText>(R.id.etFName).length() == 0 || findViewById<EditText>(R.id.etLName).length() == 0
                || findViewById<EditText>(R.id.etMobile).length() == 0 || findViewById<EditText>(R.id.etEmail).length() == 0) {
                Snackbar.make(this.findViewById(R.id.llProgress), resources.getString(R.string.please_fill_all_fields), Snackbar.LENGTH_LONG).show()
            } else {
                val builder = AlertDialog.Builder(this)

                builder.setTitle(resources.getString(R.string.book_ticket))
                // The dialog lists each selection as "label: value" on its own line, followed by a
                // blank line and the confirm prompt.
                builder.setMessage(
                    resources.getString(R.string.branch) + ": " + selectedBranchName + "\n" +
                        resources.getString(R.string.service) + ": " + selectedServiceName + "\n" +
                        resources.getString(R.string.date) + ": " + selectedDate + "\n" +
                        resources.getString(R.string.time) + ": " + selectedTime + "\n\n" +
                        resources.getString(R.string.book_ticket_confirm_message)
                )

                // Booking starts only from OK; the negative button does nothing, so the dialog
                // just closes and the form stays as it was.
                builder.setPositiveButton(resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
                    confirmTicket()
                })
                builder.setNegativeButton(resources.getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which ->
                    //if user select "No", just cancel this dialog and continue with app
                })

                var alert: AlertDialog = builder.create()

                // The dialog's buttons exist only once it is shown, so their colour is set after
                // show().
                alert.show()

                // change the button text color
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
            }
            // Returning true marks bt_next as handled, so the superclass never receives it.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Resetting to the form on every resume means that returning from the next screen shows the
     * form again instead of the progress view left visible by sendBookingInfo.
     */
    override fun onResume() {
        super.onResume()
        // show the content
        this.findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
        // hide the progress bar
        this.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
    }

    /**
     * Hides the form behind the progress view and posts the booking. Both failure paths, an empty
     * externalId and a network error, bring the form back and show the generic error alert, so the
     * user can retry from the menu.
     */
    fun confirmTicket() {
        this.findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
        // show the progress bar
        this.findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE

        var url = "http://booking-server.example:8090/qwebbook/rest/schedule/appointments/" + publicId + "/confirm"

        // The displayed "+" is removed, so "+15551234" is sent as "15551234".
        val phone = findViewById<EditText>(R.id.etMobile).text.toString().replace("+", "")

        val customer = JSONObject()
        customer.put("firstName", findViewById<EditText>(R.id.etFName).text.toString())
        // dateOfBirth is always sent as an empty string, because the form has no field for it.
        customer.put("dateOfBirth", "")
        customer.put("email", findViewById<EditText>(R.id.etEmail).text.toString())
        customer.put("lastName", findViewById<EditText>(R.id.etLName).text.toString())
        customer.put("phone", phone)

        // JSONObject(params) embeds the customer object as a nested object. The body therefore
        // looks like
        // {"customer":{"firstName":…,"phone":…},"notes":…,"languageCode":"en-US","notificationType":""}.
        val params = HashMap<String, Any>()
        params["customer"] = customer
        params["notes"] = findViewById<EditText>(R.id.etRemarks).text.toString()
        params["languageCode"] = "en-US"
        params["notificationType"] = ""

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, JSONObject(params),
            Response.Listener { response ->

                var confirmTicket = Gson().fromJson(
                    response.toString(),
                    ConfirmTicket::class.java
                )

                // Gson maps the reply onto ConfirmTicket. Only a non-empty externalId counts as a
                // successful booking and moves on to the second request.
                if (confirmTicket.externalId.length != 0) {
                    referenceId = confirmTicket.externalId
                    sendBookingInfo()
                } else {
                    // Restores the form before the alert, so the user is not left looking at the
                    // progress view.
                    this.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    // show the content
                    this.findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                    Functions.showNormalAlert(
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.error_message), this
                    )
                }

            }, Response.ErrorListener { err_response ->
                this.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // show the content
                this.findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message), this
                )
            }) {
            // The body type is declared as plain application/json for the scheduling server.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // The timeout, retry count and backoff multiplier are Volley's defaults, set explicitly on
        // each request.
        val socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjectRequest.setRetryPolicy(policy)
        // Volley delivers the listeners on the main thread, so they can change views directly.
        VolleySingleton.requestQueue.add(jsonObjectRequest)
    }

    /**
     * Sends the reference id to the customer. It runs only after confirmTicket has set referenceId
     * and while the progress view is still showing.
     */
    fun sendBookingInfo() {
        val url = "https://booking-server.example:6083/altwar_centre/api/v1/send_booking_info"

        // For first name "A" and reference "R12", the text begins "Hi A, R12 is your reference
        // id." and ends with the chosen date and time.
        val text =
            "Hi " + findViewById<EditText>(R.id.etFName).text + ", " + referenceId + " is your reference id. please confirm the same on " + selectedDate + " " + selectedTime + " at reception."
        val phone = findViewById<EditText>(R.id.etMobile).text.toString().replace("+", "")

        // Unlike confirmTicket, every value here is a flat string.
        val params = HashMap<String, String>()
        params["message"] = text
        params["mobile"] = phone
        params["email_id"] = findViewById<EditText>(R.id.etEmail).text.toString()

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, JSONObject(params),
            Response.Listener { response ->
                val i = Intent(applicationContext, BookTicket3Activity::class.java)
                i.putExtra(
                    "customer_name",
                    findViewById<EditText>(R.id.etFName).text.toString() + " " + findViewById<EditText>(
                        R.id.etLName
                    ).text
                )
                i.putExtra("reference_id", referenceId)
                i.putExtra("selected_branch_name", selectedBranchName)
                i.putExtra("selected_service_name", selectedServiceName)
                i.putExtra("selected_date", selectedDate)
                i.putExtra("selected_time", selectedTime)
                startActivity(i)
            }, Response.ErrorListener { err_response ->
                this.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // show the content
                this.findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                Functions.showNormalAlert(
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.error_message), this
                )
            }) {

            // This request alone carries a bearer token, read from preferences each time the
            // headers are built.
            override fun getHeaders(): Map<String, String> {
                val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                val token = prefs.getString("ACCESS_TOKEN", null)
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + token.toString()
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        val socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjectRequest.setRetryPolicy(policy)
        VolleySingleton.requestQueue.add(jsonObjectRequest)

    }

}
