/*
 * Shows the login screen and takes a sign-in through two server calls before the home screen
 * opens. Listeners set up in onViewCreated check the mobile and password fields. login() then
 * posts them as JSON, copies the returned profile into the shared user field and calls getToken().
 * getToken() posts the same credentials as a form to get an access token, saves the profile and
 * token to preferences and starts HomeActivity in a fresh task. Both requests are tagged with the
 * fragment so onDestroyView can cancel them, and either failure hides the progress view and shows
 * an alert.
 */
package com.dalralio.altwarcentre.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.models.Accesstoken
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_login.*

import org.json.JSONObject

class LoginFragment : Fragment() {
    /**
     * Shared by both calls: login() fills mobile and password before any request, the login
     * response fills the profile fields, and TokenRequest reads mobile and password back from here
     * when its body is built.
     */
    var user: User = User()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The span offsets below depend on this exact text: it is 30 characters long and "Sign up"
        // starts at index 23, so the range 23 to 30 (end exclusive) covers it; any rewording means
        // recomputing both numbers.
        val ss = SpannableString("Don't have an account? Sign up")
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val fragment = RegisterFragment()
                val fragmentManager: FragmentManager = this@LoginFragment.fragmentManager!!
                // No back-stack entry is added for this replacement, while the reset-password
                // transaction below adds one, so only that one can be undone with Back.
                fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.flContent, fragment, "register_fragment").commit()
            }

            // Drawn black with no underline, so the link does not take the default link look.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLACK
                ds.isUnderlineText = false
            }
        }
        // Only the "Sign up" part of the text is clickable
        ss.setSpan(clickableSpan, 23, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvSignup.text = ss
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it onClick
        // never fires.
        tvSignup.movementMethod = LinkMovementMethod.getInstance()
        tvForgot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = ResetPasswordFragment()
                val fragmentManager: FragmentManager = this@LoginFragment.fragmentManager!!
                fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .addToBackStack(null)
                    .replace(R.id.flContent, fragment, "reset_pwd_fragment").commit()
            }
        })
        // Prefills the dialing code on focus and clears it again if nothing was typed after it
        etMobile.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasfocus: Boolean) {
                if (hasfocus) {
                    // The prefix is added only to an empty field, so an existing number is kept,
                    // and the cursor moves to the end so typing continues after it.
                    if (etMobile.text.length == 0) etMobile.setText("+971")
                    etMobile.setSelection(etMobile.text.length)
                } else {
                    // Leaving the field with only the prefix empties it again.
                    if (etMobile.text.toString() == "+971") etMobile.setText("")
                }
            }
        })
        btLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This check rejects only the bare prefix; any other text passes on to the
                // password check and then the network check, in that order.
                if (etMobile.text.toString() == "+971") {
                    Functions.showNormalAlert(
                            "Altwar Centre", "Please enter a valid mobile number",
                            requireActivity())
                } else if (etPassword.text.length == 0) {
                    Functions.showNormalAlert(
                            "Altwar Centre", "Please enter password",
                            requireActivity())
                } else {
                    // login() starts only when a network connection is reported; otherwise the
                    // user gets an alert and no request is queued.
                    if (Functions.isNetworkConnected(requireActivity()))
                        login() else Functions.showNormalAlert(
                            "Altwar Centre",
                            "Internet connection failed, Please try again later.", requireActivity())
                }
            }
        })
    }

    fun login() {
        closeKeyboard()
        // The progress view stays up through both requests; only the error listeners hide it,
        // because success moves on to HomeActivity.
        llProgress.visibility = View.VISIBLE
        tvError.visibility = View.GONE
        user.password = etPassword.text.toString()
        // The leading plus is stripped before sending: "+971" followed by digits becomes "971"
        // followed by the same digits, and this stripped form is also what TokenRequest sends and
        // what is saved under MOBILE.
        user.mobile = etMobile.text.toString().replace("+", "")
        val params = java.util.HashMap<String, String>()
        // The !! cannot fail here, because both fields were given non-null strings just above.
        params.put("mobile", user.mobile!!)
        params.put("password", user.password!!)
        val loginRequest = LoginRequest(
                this,
                "https://api.example:6083/altwar_centre/api/v1/login",
                params,
                Request.Method.POST,
                "https://api.example:6083/altwar_centre/api/v1/login",
                JSONObject(params),
                Response.Listener { response ->
                    val gson = Gson()
                    // The JSON object is turned back into text and mapped onto User with Gson. The
                    // fields are then copied one by one, which leaves the mobile and password
                    // already in user untouched.
                    val loginResponse = gson.fromJson(
                            response.toString(),
                            User::class.java
                    )
                    user.id = loginResponse.id
                    user.fName = loginResponse.fName
                    user.lName = loginResponse.lName
                    user.emailId = loginResponse.emailId
                    user.nationalityId = loginResponse.nationalityId
                    user.countryName = loginResponse.countryName
                    user.genderName = loginResponse.genderName
                    user.genderId = loginResponse.genderId
                    user.age = loginResponse.age
                    user.profileImage = loginResponse.profileImage
                    user.userType = loginResponse.userType
                    // The comparison is case-sensitive: referenceId is copied for any userType
                    // other than exactly "default", including null, because a null receiver never
                    // equals a non-null string.
                    if (!user.userType.equals("default", ignoreCase = false)) {
                        user.referenceId = loginResponse.referenceId
                    }
                    // The token call is chained only after a successful login response, so it
                    // always sees the filled profile and credentials.
                    getToken()
                },
                Response.ErrorListener {
                    // Every login failure, whatever its cause, gets the same invalid-credentials
                    // alert.
                    llProgress.visibility = View.GONE
                    Functions.showNormalAlert(
                            "Altwar Centre",
                            "Invalid username or password, Please try again later", requireActivity())
                })
        // Initial timeout of 0 ms with Volley's default retry count and backoff multiplier; the
        // token request uses the same policy.
        loginRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The fragment tag is what lets cancelAll(this) in onDestroyView find this request.
        loginRequest.tag = this
        VolleySingleton.requestQueue.add(loginRequest)
    }

    fun getToken() {
        val tokenRequest = TokenRequest(
                this,
                "https://api.example:6083/altwar_centre/api/v1/token",
                Request.Method.POST,
                "https://api.example:6083/altwar_centre/api/v1/token",
                Response.Listener { response ->
                    val gson = Gson()
                    // TokenRequest delivers raw text, so Gson parses the string directly into
                    // Accesstoken.
                    val accesstoken = gson.fromJson(
                            response,
                            Accesstoken::class.java
                    )
                    user.accessToken = accesstoken.accessToken
                    // Each profile value and the token go under their own fixed key in the default
                    // preferences, together with the IS_LOGINED flag.
                    val preferences = PreferenceHelper.defaultPrefs(requireActivity())
                    PreferenceHelper.set(preferences, "IS_LOGINED", true)
                    PreferenceHelper.set(preferences, "USER_ID", user.id)
                    PreferenceHelper.set(preferences, "USER_FNAME", user.fName)
                    PreferenceHelper.set(preferences, "USER_LNAME", user.lName)
                    PreferenceHelper.set(preferences, "MOBILE", user.mobile)
                    PreferenceHelper.set(preferences, "EMAIL_ID", user.emailId)
                    PreferenceHelper.set(
                            preferences,
                            "NATIONALITY_ID", user.nationalityId)
                    PreferenceHelper.set(preferences, "NATIONALITY", user.countryName)
                    PreferenceHelper.set(preferences, "GENDER_ID", user.genderId)
                    PreferenceHelper.set(preferences, "GENDER", user.genderName)
                    PreferenceHelper.set(preferences, "USER_AGE", user.age)
                    PreferenceHelper.set(preferences, "ACCESS_TOKEN", user.accessToken)
                    PreferenceHelper.set(preferences, "PROFILE_IMAGE", user.profileImage)
                    PreferenceHelper.set(preferences, "USER_TYPE", user.userType)
                    // This is the same rule as in the login listener, so USER_REFERENCE_ID is
                    // written exactly when referenceId was copied.
                    if (!user.userType.equals("default", ignoreCase = false)) {
                        PreferenceHelper.set(preferences, "USER_REFERENCE_ID", user.referenceId)
                    }
                    // NEW_TASK with CLEAR_TASK clears the current task's activities, so Back from
                    // HomeActivity cannot return to this login screen.
                    val intent = Intent(activity, HomeActivity::class.java)
                    intent.flags =
                            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    activity!!.startActivity(intent)
                },
                Response.ErrorListener {
                    llProgress.visibility = View.GONE
                    Functions.showNormalAlert(
                            "Altwar Centre",
                            "Some error occurred, Please try again", requireActivity())
                })
        tokenRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tokenRequest.tag = this
        VolleySingleton.requestQueue.add(tokenRequest)
    }

    fun closeKeyboard() {
        // Hides the soft keyboard through the password field's window token before the progress
        // view is shown.
        val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etPassword.windowToken, 0)
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
