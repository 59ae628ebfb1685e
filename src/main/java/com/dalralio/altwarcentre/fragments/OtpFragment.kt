/*
 * Drives a screen where the user types a code into four boxes and submits it for checking.
 * onCreateView reads the user and a reset flag from the arguments, and onViewCreated wires up the
 * boxes, a "Send again" link and the Next button. checkOtp joins the boxes and posts the mobile
 * number and code through CheckOtpRequest. On success it swaps in a password or a registration
 * screen depending on the flag; otherwise it shows an alert. resendOtp posts the mobile number
 * through ResendOtpRequest, and both requests are tagged with the fragment so that onDestroyView
 * can cancel them.
 */
package com.dalralio.altwarcentre.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.ResponseMessage
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson

import org.json.JSONObject

class OtpFragment : Fragment() {

    /**
     * Replaced in onCreateView by the user decoded from the "user" argument; checkOtp later fills
     * in its otp and passes it on.
     */
    var user = User()
    /**
     * Read from the "otp_to_reset" argument, and false if that key is absent; it picks which
     * screen follows a correct code.
     */
    var otpToReset = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Throws if the fragment was created without arguments, so callers must always supply the
        // Bundle.
        val args = arguments!!

        val jsonUser = args.getString("user")

        user = Gson().fromJson(jsonUser, User::class.java)

        otpToReset = args.getBoolean("otp_to_reset")

        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only part of this text becomes a link; the rest stays plain.
        val ss = SpannableString("Didn't receive OTP? Send again")

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                resendOtp()
            }

            // Overrides the default link look, so the tappable part is drawn black and not
            // underlined.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLACK
                ds.isUnderlineText = false
            }
        }

        // Index 20 is where "Send again" starts: "Didn't receive OTP? " is 20 characters. So
        // 20..30 covers exactly those ten characters, and 30 is the full length of the string.
        ss.setSpan(clickableSpan, 20, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.tvOtp).text = ss

        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan, and
        // resendOtp would never run.
        requireView().findViewById<TextView>(R.id.tvOtp).movementMethod = LinkMovementMethod.getInstance()

        // Each watcher gets its own box so that its when can tell which box changed and where
        // focus goes next.
        requireView().findViewById<EditText>(R.id.etOtp1).addTextChangedListener(generalTextWatcher(requireView().findViewById(R.id.etOtp1)))

        requireView().findViewById<EditText>(R.id.etOtp2).addTextChangedListener(generalTextWatcher(requireView().findViewById(R.id.etOtp2)))

        requireView().findViewById<EditText>(R.id.etOtp3).addTextChangedListener(generalTextWatcher(requireView().findViewById(R.id.etOtp3)))

        requireView().findViewById<EditText>(R.id.etOtp4).addTextChangedListener(generalTextWatcher(requireView().findViewById(R.id.etOtp4)))

        // Submits whatever the four boxes hold at that moment, even if some are empty.
        requireView().findViewById<Button>(R.id.btNext).setOnClickListener { checkOtp() }
    }

    private fun generalTextWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // count is the number of characters just inserted. Deletions give 0, so clearing a
                // box never moves focus backwards or forwards.
                if (count > 0) {
                    // Focus steps etOtp1 → etOtp2 → etOtp3 → etOtp4, and typing in the last box
                    // closes the keyboard instead.
                    when (editText.id) {
                        R.id.etOtp1 -> {
                            // The next box is made focusable first because requestFocus has no
                            // effect on a view that cannot take focus.
                            requireView().findViewById<EditText>(R.id.etOtp2).isFocusable = true
                            requireView().findViewById<EditText>(R.id.etOtp2).isFocusableInTouchMode = true
                            requireView().findViewById<EditText>(R.id.etOtp2).requestFocus()
                        }
                        R.id.etOtp2 -> {
                            requireView().findViewById<EditText>(R.id.etOtp3).isFocusable = true
                            requireView().findViewById<EditText>(R.id.etOtp3).isFocusableInTouchMode = true
                            requireView().findViewById<EditText>(R.id.etOtp3).requestFocus()
                        }
                        R.id.etOtp3 -> {
                            requireView().findViewById<EditText>(R.id.etOtp4).isFocusable = true
                            requireView().findViewById<EditText>(R.id.etOtp4).isFocusableInTouchMode = true
                            requireView().findViewById<EditText>(R.id.etOtp4).requestFocus()
                        }
                        R.id.etOtp4 -> {
                            // A window token stands for the whole window, so the last box's token
                            // serves to hide the keyboard for the screen.
                            val imm =
                                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(
                                requireView().findViewById<EditText>(R.id.etOtp4).windowToken,
                                0
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress bar and clears the old error before sending, so the user sees the request
     * in flight.
     */
    fun checkOtp() {

        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility =
            View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

        // Concatenates the boxes in order. For example, "4", "7", "0" and "2" give "4702"; an
        // empty box simply shortens the result.
        user.otp = requireView().findViewById<EditText>(R.id.etOtp1).text.toString() + requireView().findViewById<EditText>(R.id.etOtp2).text.toString() + requireView().findViewById<EditText>(R.id.etOtp3).text.toString() + requireView().findViewById<EditText>(R.id.etOtp4).text.toString()

        val params = HashMap<String, String>()
        // Throws if the user has no mobile number, and likewise below if otp were null; both go
        // into the JSON body.
        params["mobile"] = user.mobile!!
        params["otp"] = user.otp!!

        val jsonObjRequest: CheckOtpRequest = CheckOtpRequest(
            this@OtpFragment,
            "https://api.example:6083/altwar_centre/api/v1/check_otp",
            params,
            Request.Method.POST,
            "https://api.example:6083/altwar_centre/api/v1/check_otp",
            JSONObject(params),
            Response.Listener<JSONObject> { response ->

                val gson = Gson()

                // Success is judged by the responseCode field in the body, not only by the HTTP
                // status.
                val responseMessage = gson.fromJson(response.toString(), ResponseMessage::class.java)

                // The progress bar is left showing here because the whole view is about to be
                // replaced.
                if(responseMessage.responseCode == 200){

                    // The reset flag picks the next screen: NewPasswordFragment for a reset,
                    // CompleteRegisterFragment otherwise.
                    val newFragment: Fragment = if(otpToReset){
                        NewPasswordFragment()
                    }else{
                        CompleteRegisterFragment()
                    }
                    val args = Bundle()
                    // Passes on the user, now carrying the entered otp, under the same "user" key
                    // this fragment reads.
                    args.putString("user",gson.toJson(user))
                    newFragment.arguments = args
                    val transaction = fragmentManager!!.beginTransaction()
                    // Putting the swap on the back stack lets Back return to this code screen.
                    transaction.addToBackStack(null)
                    transaction.replace(R.id.flContent, newFragment, "")
                    transaction.commit()
                }else{

                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility =
                        View.GONE

                    Functions.showNormalAlert(
                        "Altwar Centre",
                        "You have entered incorrect OTP, Please try again",
                        requireActivity()
                    )

                }

            }, Response.ErrorListener {volleyError ->

                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                // Errors without a server response (e.g. no connection) fall through to the generic message
                if(volleyError.networkResponse?.statusCode == 401){
                    // A 401 is treated like a rejected code, giving the same message as a non-200
                    // responseCode.
                    Functions.showNormalAlert(
                        "Altwar Centre",
                        "You have entered incorrect OTP, Please try again",
                        requireActivity()
                    )
                }else{
                    // Used for every other failure, including ones with no server response.
                    Functions.showNormalAlert(
                        "Altwar Centre",
                        "Some error occurred, Please try again later",
                        requireActivity()
                    )
                }

            })
        // Passes a zero initial timeout along with Volley's default retry count and backoff
        // multiplier.
        jsonObjRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The tag pairs with cancelAll(this) in onDestroyView, which drops this request if the
        // view goes first.
        jsonObjRequest.tag = this
        // Runs asynchronously; the listeners above fire later on the main thread, so nothing after
        // this line waits for the result.
        VolleySingleton.requestQueue.add(jsonObjRequest)

    }

    /**
     * Hides the keyboard and shows progress, then asks the server to send a new code to the same
     * mobile number.
     */
    fun resendOtp(){

        closeKeyboard()

        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility =
            View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val params = HashMap<String, String>()
        // Only the mobile number is sent; this throws if it is null.
        params["mobile"] = user.mobile!!

        val jsonObjRequest: ResendOtpRequest = ResendOtpRequest(
            this@OtpFragment,
            "https://api.example:6083/altwar_centre/api/v1/send_otp",
            params,
            Request.Method.POST,
            "https://api.example:6083/altwar_centre/api/v1/send_otp",
            JSONObject(params),
            Response.Listener<JSONObject> { response ->

                val gson = Gson()

                val responseMessage = gson.fromJson(response.toString(), ResponseMessage::class.java)

                // As in checkOtp, the body's responseCode decides success.
                if(responseMessage.responseCode == 200){

                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility =
                        View.GONE

                    requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

                    // INVISIBLE hides the "Send again" link after a successful resend so it can't
                    // be tapped again, while still keeping its space in the layout.
                    requireView().findViewById<TextView>(R.id.tvOtp).visibility = View.INVISIBLE

                }else{

                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility =
                        View.GONE

                    Functions.showNormalAlert(
                        "Altwar Centre",
                        "Some error occurred, Please try again later",
                        requireActivity()
                    )

                }

            }, Response.ErrorListener {

                // Every transport error gives the same generic message here; no status is checked.
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE

                Functions.showNormalAlert(
                    "Altwar Centre",
                    "Some error occurred, Please try again later",
                    requireActivity()
                )

            })
        // Same zero timeout and default retry settings as the check request.
        jsonObjRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjRequest.tag = this
        VolleySingleton.requestQueue.add(jsonObjRequest)

    }

    /**
     * Uses the last box's window token, which closes the keyboard for the whole window no matter
     * which box has focus.
     */
    fun closeKeyboard(){

        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            requireView().findViewById<EditText>(R.id.etOtp4).windowToken,
            0
        )

    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
