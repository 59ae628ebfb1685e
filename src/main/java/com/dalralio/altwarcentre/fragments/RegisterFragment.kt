/*
 * Drives a sign-up screen: it builds two tappable text links, checks the sign-up form, and starts
 * one of two network calls through the shared Volley queue. A valid form goes to register(), which
 * asks the server to send a one-time code and, on a 200 response code, passes the filled User as
 * JSON to OtpFragment. The skip button goes to guestLogin(), which stores a fixed guest profile
 * plus the returned token in preferences and restarts into HomeActivity. Both calls are tagged
 * with this fragment, so onDestroyView cancels them together.
 */
package com.dalralio.altwarcentre.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.models.Accesstoken
import com.dalralio.altwarcentre.models.ResponseMessage
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import org.json.JSONObject

class RegisterFragment : Fragment() {

    /**
     * Filled from the form in register() and serialized for the code screen; guestLogin() writes
     * only its accessToken, so one instance carries the state of both flows.
     */
    val user = User()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val signUpTerms = "By Signing up, you agree to our Terms & Conditions"
        val spannableTermsString = SpannableString(signUpTerms)
        // Overriding updateDrawState drops the default link colour and underline, so the link
        // looks like the text around it except for being black.
        val termsClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLACK
                ds.isUnderlineText = false
            }

            override fun onClick(textView: View) {
                val webUrl = Uri.parse("http://terms-site.example/mobile_app/terms.html")
                val intent = Intent(Intent.ACTION_VIEW, webUrl)
                // Opens the terms page in whichever app handles web links.
                startActivity(intent)
            }
        }
        // The offsets mark the words after "our ": the prefix is 32 characters long, and "Terms &
        // Conditions" is 18 more, ending at 50, which is the full length of the string.
        spannableTermsString.setSpan(termsClickableSpan, 32, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvTerms).text = spannableTermsString
        // Without LinkMovementMethod the TextView draws the span but never calls its onClick.
        requireView().findViewById<TextView>(R.id.tvTerms).movementMethod =
            LinkMovementMethod.getInstance()

        val loginText = "Already registered? Login"
        val spannableLoginString = SpannableString(loginText)
        val loginClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLACK
                ds.isUnderlineText = false
            }

            override fun onClick(textView: View) {
                val loginFragment = LoginFragment()
                // This swaps fragments without addToBackStack, so Back will not return to this
                // screen, unlike the move to the code screen in register().
                fragmentManager!!.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.flContent, loginFragment, "login_fragment")
                    .commit()
            }
        }
        // Characters 20 to 25 are "Login", right after the 20-character "Already registered? ".
        spannableLoginString.setSpan(
            loginClickableSpan,
            20,
            25,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.tvLogin).text = spannableLoginString
        requireView().findViewById<TextView>(R.id.tvLogin).movementMethod =
            LinkMovementMethod.getInstance()

        requireView().findViewById<Button>(R.id.btSignUp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checks run in this order: all four fields non-empty, then mobile not just
                // the prefix, then email format, then network. Only the first failing check shows
                // an alert, and register() runs only when every check passes.
                if ((requireView().findViewById<EditText>(R.id.etFName)).text.isNotEmpty()
                    && (requireView().findViewById<EditText>(R.id.etLName)).text.isNotEmpty()
                    && (requireView().findViewById<EditText>(R.id.etMobile)).text.isNotEmpty()
                    && (requireView().findViewById<EditText>(R.id.etMail)).text.isNotEmpty()
                ) {
                    // Only the country code prefix was entered
                    if((requireView().findViewById<EditText>(R.id.etMobile)).text.toString() == "+971"){
                        // The emptiness check alone can't catch this case, because the focus
                        // listener below fills the prefix in, so a focused but untyped field is
                        // not empty.
                        Functions.showNormalAlert("Bluefield Hub","Please enter a valid mobile number",requireActivity())
                    } else if (!(Functions.isValidEmail((requireView().findViewById<EditText>(R.id.etMail)).text))) {
                        Functions.showNormalAlert("Bluefield Hub","Please enter a valid email", requireActivity())
                    } else {
                        if (Functions.isNetworkConnected(requireActivity())) {
                            register()
                        } else {
                            Functions.showNormalAlert(
                                "Bluefield Hub",
                                "Internet connection failed, Please try again later.",
                                requireActivity()
                            )
                        }
                    }
                } else {
                    Functions.showNormalAlert("Bluefield Hub","Please fill all fields",requireActivity())
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.llSkipNow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                guestLogin()
            }
        })

        // Prefill the country code on focus and clear it again if nothing else was typed
        (requireView().findViewById<EditText>(R.id.etMobile)).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // The prefix is written only into an empty field, so existing input is kept.
                    // The cursor is then moved to the end so typing goes after the prefix.
                    if ((requireView().findViewById<EditText>(R.id.etMobile)).text.isEmpty()) {
                        (requireView().findViewById<EditText>(R.id.etMobile)).setText("+971")
                    }
                    (requireView().findViewById<EditText>(R.id.etMobile)).setSelection((requireView().findViewById<EditText>(R.id.etMobile)).text.length)
                } else {
                    // Clearing a field that holds only the prefix lets the "Please fill all
                    // fields" check catch it once focus has moved away.
                    if ((requireView().findViewById<EditText>(R.id.etMobile)).text.toString() == "+971") {
                        (requireView().findViewById<EditText>(R.id.etMobile)).setText("")
                    }
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.llMain).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent):Boolean {
                // Only ACTION_DOWN hides the keyboard, so a drag or tap on the background closes
                // it once.
                if (event.action == MotionEvent.ACTION_DOWN)
                {
                    closeKeyboard()
                }
                // Returning true consumes the touch, so this layout receives the rest of the
                // gesture.
                return true
            }
        })

    }

    /**
     * Shows the spinner, hides any old error, copies the form into user, and posts the mobile
     * number. The spinner is hidden again only on failure; on success it stays up while the code
     * screen replaces this one.
     */
    fun register() {
        closeKeyboard()
        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

        user.fName = (requireView().findViewById<EditText>(R.id.etFName)).text.toString()
        user.lName = (requireView().findViewById<EditText>(R.id.etLName)).text.toString()
        // Only the plus sign is stripped, so an entry such as "+12345" is stored and sent as
        // "12345".
        user.mobile = (requireView().findViewById<EditText>(R.id.etMobile)).text.toString().replace("+","")
        user.emailId = (requireView().findViewById<EditText>(R.id.etMail)).text.toString()

        val url = "https://api-host.example:6083/altwar_centre/api/v1/send_otp"
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(
                Request.Method.POST, url, JSONObject(
                    mapOf(
                        "mobile" to user.mobile!!
                    )
                ),
                Response.Listener<JSONObject> { response ->
                    val responseMessage = Gson().fromJson(
                        response.toString(),
                        ResponseMessage::class.java
                    )
                    // Success depends on the responseCode field in the body, not the HTTP status,
                    // so a 200 HTTP reply with another code still shows the failure alert.
                    if (responseMessage.responseCode.equals(200)) {
                        val otpFragment = OtpFragment()
                        val bundle = Bundle()
                        // otp_to_reset set to false tells OtpFragment that this code belongs to
                        // sign-up; the user travels as JSON because Bundle cannot hold the User
                        // object directly.
                        bundle.putString("user", Gson().toJson(user))
                        bundle.putBoolean("otp_to_reset", false)
                        otpFragment.arguments = bundle
                        // With addToBackStack, Back from the code screen brings the filled form
                        // back.
                        fragmentManager!!.beginTransaction().addToBackStack(null)
                            .replace(
                                R.id.flContent,
                                otpFragment,
                                "otp_fragment"
                            )
                            .commit()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                        Functions.showNormalAlert("Bluefield Hub","Sign up failed, Please try again later",requireActivity())
                    }
                },
                Response.ErrorListener { error ->
                    Log.i("error", error.message ?: "")
                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    Functions.showNormalAlert(
                        "Bluefield Hub",
                        "Some error occurred, Please try again later",
                        requireActivity()
                    )
                }
            ) {
                override fun getBodyContentType(): String {
                    return "application/json"
                }

            }

        // The first argument is the initial timeout in milliseconds; retry count and backoff
        // multiplier keep Volley's defaults.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The fragment itself is the tag, so cancelAll(this) in onDestroyView removes exactly
        // these requests.
        jsonObjectRequest.tag = this
        VolleySingleton.requestQueue.add(jsonObjectRequest)
    }

    /**
     * Unlike register(), this runs with no form check, network check or keyboard closing.
     */
    fun guestLogin() {
        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE

        val url = "https://api-host.example:6083/altwar_centre/api/v1/guest_login"
        val stringRequest = object :
            StringRequest(Method.POST, url,
                Response.Listener<String> { response ->
                    val gson = Gson()
                    val loginResponse = gson.fromJson(
                        response.toString(),
                        Accesstoken::class.java
                    )
                    // The token is parsed from the response body and copied into user first; the
                    // preferences below read it from there.
                    user.accessToken =  loginResponse.accessToken
                    val prefs = PreferenceHelper.defaultPrefs(requireActivity())
                    // IS_LOGINED false together with the fixed guest names and blank contact
                    // fields is the profile stored for a guest session.
                    PreferenceHelper.set(prefs, "IS_LOGINED", false)
                    PreferenceHelper.set(prefs, "USER_ID", 56)
                    PreferenceHelper.set(prefs, "USER_FNAME", "Guest")
                    PreferenceHelper.set(prefs, "USER_LNAME", "User")
                    PreferenceHelper.set(prefs, "MOBILE", "")
                    PreferenceHelper.set(prefs, "EMAIL_ID", "")
                    PreferenceHelper.set(prefs, "NATIONALITY_ID", 0)
                    PreferenceHelper.set(prefs, "NATIONALITY", "")
                    PreferenceHelper.set(prefs, "GENDER_ID", 0)
                    PreferenceHelper.set(prefs, "GENDER", "")
                    PreferenceHelper.set(prefs, "USER_AGE", 0)
                    PreferenceHelper.set(prefs, "ACCESS_TOKEN", user.accessToken)
                    PreferenceHelper.set(prefs, "PROFILE_IMAGE", "default.jpg")

                    val intent = Intent(activity, HomeActivity::class.java)
                    // CLEAR_TASK with NEW_TASK ends every activity in the current task, so Back
                    // from HomeActivity cannot return to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    activity!!.startActivity(intent)
                },
                Response.ErrorListener { error ->
                    requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                    Functions.showNormalAlert("Bluefield Hub","Some error occurred, Please try again later",requireActivity())
                }) {

                // StringRequest builds its POST body from these params, form-encoded to match the
                // content type below; both values are empty strings.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["username"] = ""
                    params["password"] = ""
                    return params
                }

                override fun getBodyContentType(): String {
                    return "application/x-www-form-urlencoded; charset=UTF-8"
                }
            }

        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.tag = this
        VolleySingleton.requestQueue.add(stringRequest)
    }

    fun closeKeyboard() {
        val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any view's window token works here, because all views of the fragment share one window;
        // etMail is simply one of them.
        inputMethodManager.hideSoftInputFromWindow((requireView().findViewById<EditText>(R.id.etMail)).windowToken, 0)
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
