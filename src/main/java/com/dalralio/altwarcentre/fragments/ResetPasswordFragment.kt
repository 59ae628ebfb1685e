/*
 * Takes a mobile number, checks it and posts it to the send_otp endpoint through the shared Volley
 * queue. The btNext handler runs its checks in order (empty field, only the prefix, no network)
 * and calls resetPassword only when all of them pass. When the response code is 200, the user with
 * the mobile set is turned into JSON and passed with an otp_to_reset flag to OtpFragment, which
 * replaces flContent. Any other code or a network error hides the progress view and shows an
 * alert. Each request is tagged with the fragment so it can be cancelled with the view
 */
package com.dalralio.altwarcentre.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.ResponseMessage
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_reset_password.*

import org.json.JSONObject

class ResetPasswordFragment : Fragment() {

    /**
     * Holds the number between the click and the response; resetPassword sets mobile on it before
     * it is turned into JSON for the next screen
     */
    var user: User = User()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btNext.setOnClickListener {
            if (etMobile.text.isEmpty()) {
                Functions.showNormalAlert("Altwar Centre", "Please enter mobile number", requireActivity())
            } else if (etMobile.text.toString() == "+971") {
                Functions.showNormalAlert("Altwar Centre", "Please enter a valid mobile number", requireActivity())
            } else if (!Functions.isNetworkConnected(requireActivity())) {
                Functions.showNormalAlert("Altwar Centre", "Internet connection failed, Please try again later.", requireActivity())
            } else {
                resetPassword()
            }
        }


        // Prefill the country code while the field is focused, clear it again if nothing else was typed
        etMobile.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                if (etMobile.text.isEmpty()) {
                    etMobile.setText("+971")
                }
                etMobile.setSelection(etMobile.text.length)
            } else if (etMobile.text.toString() == "+971") {
                etMobile.setText("")
            }
        }
    }

    fun resetPassword() {
        closeKeyboard()
        llProgress.visibility = View.VISIBLE
        tvError.visibility = View.GONE

        // Every plus sign is removed, so "+971501234567" is sent as "971501234567"
        user.mobile = etMobile.text.toString().replace("+", "")

        val url = "https://api.example:6083/altwar_centre/api/v1/send_otp"
        val params = HashMap<String, String>()
        // The non-null assertion holds because mobile was assigned a String just above
        params["mobile"] = user.mobile!!

        val sendOtpRequest = object : JsonObjectRequest(Request.Method.POST, url, JSONObject(params), Response.Listener<JSONObject> { response ->

            val responseMessage = Gson().fromJson(response.toString(), ResponseMessage::class.java)
            // On success the progress view stays visible, since this fragment is replaced next
            if (responseMessage.responseCode == 200) {
                val otpFragment = OtpFragment()
                val bundle = Bundle()
                // The flag tells OtpFragment that this code is for a password reset
                bundle.putBoolean("otp_to_reset", true)
                bundle.putString("user", Gson().toJson(user))
                otpFragment.arguments = bundle
                // Adding to the back stack lets Back return to this screen; fragmentManager is
                // asserted non-null, so this throws if the fragment is already detached
                fragmentManager!!.beginTransaction().addToBackStack(null)
                        .replace(R.id.flContent, otpFragment, "otp_fragment").commit()
            } else {
                llProgress.visibility = View.GONE
                Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())
            }

        }, Response.ErrorListener { error ->
            llProgress.visibility = View.GONE
            Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())


        }) {
            // Declares the body as JSON so the server parses the params object built above
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        sendOtpRequest.setRetryPolicy(DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // The fragment itself is the tag that onDestroyView passes to cancelAll
        sendOtpRequest.tag = this
        VolleySingleton.requestQueue.add(sendOtpRequest)

    }

    fun closeKeyboard() {
        // Throws if the fragment has no context when called
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etMobile.windowToken, 0)
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
