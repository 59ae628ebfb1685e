/*
 * Collects a one-to-five smiley rating plus optional text and posts them as JSON to a feedback
 * endpoint with a bearer token. onCreate loads the user id and access token from preferences into
 * user. It then wires five smiley buttons that swap their images and set ratedValue, and a submit
 * button that checks that rating before calling sendFeedback. sendFeedback shows a progress
 * overlay and queues the request on the shared Volley queue. Its callbacks hide the overlay and
 * either show a success dialog that closes the screen or an error alert that leaves it open.
 */
package com.dalralio.altwarcentre.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class FeedbackActivity : AppCompatActivity() {

    /**
     * Holds only the id and access token read in onCreate; sendFeedback and getHeaders read them
     * later.
     */
    var user:User = User()
    // 0 means no smiley has been selected yet
    var ratedValue = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // the feedback EditText.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(R.layout.activity_feedback)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.feedback_title)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))



        val sharedPref = PreferenceHelper.defaultPrefs(applicationContext)
        val accessToken: String? = PreferenceHelper.get(sharedPref, "ACCESS_TOKEN", null)
        // Both values come from the default preferences, so the user must already be signed in
        // before this screen opens.
        val userid: Int? = PreferenceHelper.get(sharedPref, "USER_ID", null)
        user.accessToken = accessToken
        // The !! throws if USER_ID was never stored, so a stored id is a precondition for this
        // screen.
        user.id = userid!!

        // Each of the five smiley listeners shows its own selected image and resets the other four
        // to their plain images, so at most one looks selected. Its ratedValue always matches the
        // last smiley tapped, e.g. tapping 2 then 4 leaves ratedValue 4.
        findViewById<ImageButton>(R.id.btSmiley1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageButton>(R.id.btSmiley1).setImageResource(R.drawable.smiley_1_selected)
                findViewById<ImageButton>(R.id.btSmiley2).setImageResource(R.drawable.smiley_2)
                findViewById<ImageButton>(R.id.btSmiley3).setImageResource(R.drawable.smiley_3)
                findViewById<ImageButton>(R.id.btSmiley4).setImageResource(R.drawable.smiley_4)
                findViewById<ImageButton>(R.id.btSmiley5).setImageResource(R.drawable.smiley_5)

                ratedValue = 1
            }
        })

        findViewById<ImageButton>(R.id.btSmiley2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageButton>(R.id.btSmiley2).setImageResource(R.drawable.smiley_2_selected)
                findViewById<ImageButton>(R.id.btSmiley1).setImageResource(R.drawable.smiley_1)
                findViewById<ImageButton>(R.id.btSmiley3).setImageResource(R.drawable.smiley_3)
                findViewById<ImageButton>(R.id.btSmiley4).setImageResource(R.drawable.smiley_4)
                findViewById<ImageButton>(R.id.btSmiley5).setImageResource(R.drawable.smiley_5)

                ratedValue = 2
            }
        })

        findViewById<ImageButton>(R.id.btSmiley3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageButton>(R.id.btSmiley3).setImageResource(R.drawable.smiley_3_selected)
                findViewById<ImageButton>(R.id.btSmiley1).setImageResource(R.drawable.smiley_1)
                findViewById<ImageButton>(R.id.btSmiley2).setImageResource(R.drawable.smiley_2)
                findViewById<ImageButton>(R.id.btSmiley4).setImageResource(R.drawable.smiley_4)
                findViewById<ImageButton>(R.id.btSmiley5).setImageResource(R.drawable.smiley_5)

                ratedValue = 3
            }
        })

        findViewById<ImageButton>(R.id.btSmiley4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageButton>(R.id.btSmiley4).setImageResource(R.drawable.smiley_4_selected)
                findViewById<ImageButton>(R.id.btSmiley1).setImageResource(R.drawable.smiley_1)
                findViewById<ImageButton>(R.id.btSmiley2).setImageResource(R.drawable.smiley_2)
                findViewById<ImageButton>(R.id.btSmiley3).setImageResource(R.drawable.smiley_3)
                findViewById<ImageButton>(R.id.btSmiley5).setImageResource(R.drawable.smiley_5)

                ratedValue = 4
            }
        })

        findViewById<ImageButton>(R.id.btSmiley5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageButton>(R.id.btSmiley5).setImageResource(R.drawable.smiley_5_selected)
                findViewById<ImageButton>(R.id.btSmiley1).setImageResource(R.drawable.smiley_1)
                findViewById<ImageButton>(R.id.btSmiley2).setImageResource(R.drawable.smiley_2)
                findViewById<ImageButton>(R.id.btSmiley3).setImageResource(R.drawable.smiley_3)
                findViewById<ImageButton>(R.id.btSmiley4).setImageResource(R.drawable.smiley_4)

                ratedValue = 5
            }
        })

        // Any finger-down inside the scroll view hides the keyboard. Returning false means the
        // touch is not consumed, so scrolling and taps on child views still work.
        findViewById<ScrollView>(R.id.scrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    closeKeyboard()
                }
                return false
            }

        })


        findViewById<Button>(R.id.btFeedback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Still being 0 means no smiley was tapped. An alert is shown and nothing is sent;
                // the text field may be empty either way.
                if (ratedValue == 0) {
                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.feedback_error), this@FeedbackActivity)

                } else {

                    // The keyboard is hidden before sending so the progress overlay and the result
                    // dialog are not covered.
                    closeKeyboard()
                    sendFeedback()

                }

            }
        })


    }

    fun sendFeedback() {

        // The overlay stays visible until one of the two Volley callbacks hides it.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        // Every value is sent as a string, so for user 42 rating 3 the body is
        // {"user_id":"42","invoice_id":"0","rating":"3","feedback":"..."}.
        val params: MutableMap<String, String> = HashMap()
        params.put("user_id", user.id.toString())
        params.put("invoice_id", "0")
        params.put("rating", ratedValue.toString())
        val message: String = findViewById<EditText>(R.id.etFeedback).text.toString()
        // Leading and trailing whitespace is trimmed, so text made only of spaces is sent as an
        // empty string.
        params.put("feedback", message.trim().toString())

        val feedbackRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://feedback-server.example:6083/altwar_centre/api/v1/send_feedback", JSONObject(params), Response.Listener { response ->
            findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

            // The success dialog is built here rather than through Functions.showNormalAlert so
            // that its OK button can call finish().
            val dialogBuilder = AlertDialog.Builder(this@FeedbackActivity)
            dialogBuilder.setTitle(resources.getString(R.string.app_name))
            dialogBuilder.setMessage(resources.getString(R.string.feedback_success))
            dialogBuilder.setPositiveButton(resources.getString(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    finish()
                }
            })
            val alertDialog = dialogBuilder.create()
            // Making it non-cancelable means back or an outside tap cannot dismiss it, so OK and
            // finish() are the only way out.
            alertDialog.setCancelable(false)
            alertDialog.show()


        }, Response.ErrorListener { error ->
            findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

            // On failure the activity stays open with the rating and text intact, so the user can
            // press submit again.
            Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@FeedbackActivity)

        }) {


            // Declares the body as JSON to match the JSONObject built from params.
            override fun getBodyContentType(): String {
                return "application/json"
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                // The token is read from user each time Volley asks for headers, so it reflects
                // the value loaded in onCreate.
                val token: String = "Bearer " + user.accessToken

                headers.put("Authorization", token)
                return headers
            }


        }
        // The first argument is the initial timeout in milliseconds; the retry count and backoff
        // multiplier keep Volley's defaults.
        feedbackRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request runs off the main thread, and its listeners are delivered on the main
        // thread, which lets them touch views directly.
        VolleySingleton.requestQueue.add(feedbackRequest)
    }

    fun closeKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token of etFeedback is used because it belongs to this activity's window, so
        // the keyboard hides no matter which view currently has focus.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etFeedback).windowToken, 0)
    }
}
