/*
 * Completes a sign-up that an earlier screen started, using a user passed in as JSON. The screen
 * collects a password, nationality, gender and age, checks them, and sends a registration request.
 * When that request succeeds, a token request follows, and its success stores the user in
 * preferences and opens the home screen. The two requests run one after the other through the
 * shared Volley queue and are tagged with this fragment. Each error path hides the progress view
 * and shows an alert.
 */
package com.dalralio.altwarcentre.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.dalralio.altwarcentre.activities.CountriesActivity
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.models.Accesstoken
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.dalralio.altwarcentre.utils.PreferenceHelper.set
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import org.json.JSONObject
import java.util.HashMap

class CompleteRegisterFragment : Fragment() {

    /**
     * Replaced in onCreateView by the user decoded from the "user" argument, and then filled in
     * further by completeRegister and the register response.
     */
    var user = User()
    /**
     * Stays 0 until onActivityResult reads a country id, and 0 is also the fallback when that
     * extra is absent.
     */
    var nationalityId = 0
    /**
     * Stays 0 until a gender is confirmed in the dialog; after that it is the chosen index plus
     * one.
     */
    var genderId = 0
    /**
     * Request code passed to startActivityForResult for the country picker.
     */
    private val REQUEST_SELECT_COUNTRY = 100

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment must be created with a "user" argument holding User JSON; without arguments
        // the !! throws.
        val userString = arguments!!.getString("user")
        user = Gson().fromJson(userString, User::class.java)
        return inflater.inflate(R.layout.fragment_complete_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nationality is chosen in CountriesActivity rather than typed, and the result comes back
        // through onActivityResult.
        requireView().findViewById<EditText>(R.id.etNationality).setOnClickListener {
            val intent = Intent(activity, CountriesActivity::class.java)
            startActivityForResult(intent, REQUEST_SELECT_COUNTRY)
        }
        requireView().findViewById<EditText>(R.id.etGender).setOnClickListener {
            val gender = resources.getStringArray(R.array.gender_options)
            var itemSelected = 0
            // The dialog opens with the first option checked. Only OK stores the choice: picking
            // the second entry (which = 1) sets genderId to 2 and puts that label in the field.
            AlertDialog.Builder(activity)
                .setSingleChoiceItems(gender, itemSelected) { _, which ->
                    itemSelected = which
                }
                .setPositiveButton("OK") { _, _ ->
                    genderId = itemSelected + 1
                    requireView().findViewById<EditText>(R.id.etGender).setText(gender[itemSelected])
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        requireView().findViewById<Button>(R.id.btSubmit).setOnClickListener {
            // The checks run in order: any empty field shows one alert, then mismatched passwords
            // show another, and only input that passes both reaches completeRegister.
            if (
                requireView().findViewById<EditText>(R.id.etPassword).text.length ==0 ||
                requireView().findViewById<EditText>(R.id.etRepeatPassword).text.length ==0 ||
                requireView().findViewById<EditText>(R.id.etNationality).text.length ==0 ||
                requireView().findViewById<EditText>(R.id.etGender).text.length ==0 ||
                requireView().findViewById<EditText>(R.id.etAge).text.length ==0
            ){
                Functions.showNormalAlert("Altwar Centre", "Please fill all fields", requireActivity())
            }else if (requireView().findViewById<EditText>(R.id.etPassword).text.toString() != requireView().findViewById<EditText>(R.id.etRepeatPassword).text.toString()){
                Functions.showNormalAlert("Altwar Centre", "Passwords do not match", requireActivity())
            }else{
                completeRegister()
            }
        }
    }

    /**
     * Copies the picked country's name into the field and its id from the "selected_country_id"
     * extra into nationalityId.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == REQUEST_SELECT_COUNTRY && data != null) {
            requireView().findViewById<EditText>(R.id.etNationality).setText(data.getStringExtra("selected_country"))
            nationalityId = data.getIntExtra("selected_country_id", 0)
        }
    }

    /**
     * Copies the form into user, posts it as JSON to register_user, and on success chains to
     * getToken.
     */
    fun completeRegister (){
        closeKeyboard()
        // The progress view is hidden again only by the error listeners, because a full success
        // replaces the screen.
        requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
        // Taking the repeat field is equivalent to taking the first, since the submit check
        // requires both to be equal.
        user.password = requireView().findViewById<EditText>(R.id.etRepeatPassword).text.toString()
        user.nationalityId = nationalityId
        user.countryName = requireView().findViewById<EditText>(R.id.etNationality).text.toString()
        user.genderId = genderId
        user.genderName = requireView().findViewById<EditText>(R.id.etGender).text.toString()
        // The age field must hold an integer in Int range, or toInt throws before any request is
        // built.
        user.age = requireView().findViewById<EditText>(R.id.etAge).text.toString().toInt()

        val postParams = HashMap<String, String>()
        // fName, lName, mobile, emailId and otp must already be non-null in the passed-in user, or
        // the !! throws here.
        postParams["f_name"] = user.fName!!
        postParams["l_name"] = user.lName!!
        postParams["mobile"] = user.mobile!!
        postParams["email_id"] = user.emailId!!
        postParams["otp"] = user.otp!!
        postParams["password"] = user.password!!
        postParams["nationality"] = user.nationalityId.toString()
        postParams["gender"] = user.genderId.toString()
        postParams["age"] = user.age.toString()
        postParams["device"] = "1"
        postParams["push_token"] = "sample_push_token1"

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST,
            "https://server.example:6083/altwar_centre/api/v1/register_user",
            JSONObject(postParams),
            Response.Listener { result ->
                val userRes = Gson().fromJson(result.toString(), User::class.java)
                // Only id and profileImage are taken from the response. The rest of user keeps the
                // local values, which getToken and the saved preferences rely on.
                user.id = userRes.id
                user.profileImage = userRes.profileImage

                getToken()
            },
            Response.ErrorListener { error ->
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())
            }
        ) {
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Tagging with the fragment lets onDestroyView cancel this request.
        jsonObjectRequest.tag = this
        VolleySingleton.requestQueue.add(jsonObjectRequest)
    }
    /**
     * Requests a token with a password grant, using the user's mobile as username and the password
     * from completeRegister. It must run after the register call, because it needs user.id and
     * user.password set.
     */
    fun getToken (){

        val stringRequest : StringRequest = object : StringRequest(
            Method.POST,
            "https://server.example:6083/altwar_centre/api/v1/token",
            Response.Listener { result ->
                val token = Gson().fromJson(result.toString(), Accesstoken::class.java)
                // The preferences below are written only after a token arrives, so IS_LOGINED is
                // never set without an ACCESS_TOKEN.
                user.accessToken = token.accessToken
                val prefs = PreferenceHelper.defaultPrefs(requireActivity())
                prefs.set("IS_LOGINED", true)
                prefs.set("USER_ID", user.id)
                prefs.set("USER_FNAME", user.fName)
                prefs.set("USER_LNAME", user.lName)
                prefs.set("MOBILE", user.mobile)
                prefs.set("EMAIL_ID", user.emailId)
                prefs.set("NATIONALITY_ID", user.nationalityId)
                prefs.set("NATIONALITY", user.countryName)
                prefs.set("GENDER_ID", user.genderId)
                prefs.set("GENDER", user.genderName)
                prefs.set("USER_AGE", user.age)
                prefs.set("ACCESS_TOKEN", user.accessToken)
                prefs.set("PROFILE_IMAGE", user.profileImage)
                val intent = Intent(activity, HomeActivity::class.java)
                // Clearing the task means Back from HomeActivity does not return to this sign-up
                // flow.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            },
            Response.ErrorListener { error ->
                requireView().findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())
            }
        ) {
            // Volley form-encodes this map as the request body, matching the content type below.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["username"] = user.mobile!!
                params["password"] = user.password!!
                params["grant_type"] = "password"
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
    fun closeKeyboard(){
        // Requires the fragment to be attached, since context!! throws otherwise. The etAge window
        // token hides the keyboard for the whole window.
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.etAge).windowToken, 0)
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
