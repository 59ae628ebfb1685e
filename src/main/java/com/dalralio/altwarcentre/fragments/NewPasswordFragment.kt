/*
 * Lets the user set a new password after entering it twice, then sends it to the server and
 * returns to the login screen on success. The user arrives as JSON under the "user" argument and
 * is parsed when the view is created. The submit button checks both fields before updatePassword
 * posts mobile, password and otp as JSON through the shared Volley queue. Requests are tagged with
 * the fragment so onDestroyView can cancel any still pending.
 */
package com.dalralio.altwarcentre.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.ResponseMessage
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_new_password.*

import org.json.JSONObject

class NewPasswordFragment : Fragment() {

    /**
     * Replaced by the parsed argument in onCreateView; mobile and otp must be set there or
     * updatePassword fails at the non-null asserts.
     */
    var user = User()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val gson = Gson()
        // Throws if the fragment was created without arguments.
        val strJson = arguments!!.getString("user")
        user = gson.fromJson(strJson, User::class.java)

        return inflater.inflate(R.layout.fragment_new_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btSubmit = requireView().findViewById<Button>(R.id.btSubmit)
        btSubmit.setOnClickListener {
            // Emptiness is checked first, so two empty fields report missing input rather than a
            // match.
            if(etPassword.text.isEmpty() || etRepeatPassword.text.isEmpty()) {
                Functions.showNormalAlert("Altwar Centre", "Please fill all fields", requireActivity())
            } else if (etPassword.text.toString() != etRepeatPassword.text.toString()) {
                Functions.showNormalAlert("Altwar Centre", "Passwords do not match", requireActivity())
            } else {
                updatePassword()
            }
        }
    }

    fun updatePassword() {
        closeKeyboard()
        llProgress.visibility = View.VISIBLE
        tvError.visibility = View.GONE
        // Either field would do here, since the click handler only calls this once both texts are
        // equal.
        user.password = etRepeatPassword.text.toString()

        val params = HashMap<String, String>()
        params["mobile"] = user.mobile!!
        params["password"] = user.password!!
        params["otp"] = user.otp!!

        val url = "https://backend.example:6083/altwar_centre/api/v1/update_password"

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST,
            url,
            JSONObject(params),
            Response.Listener { response ->
                llProgress.visibility = View.GONE
                // An HTTP success still counts as failure unless the body's responseCode is 200,
                // so the screen stays open for another try.
                if (Gson().fromJson(response.toString(), ResponseMessage::class.java).responseCode != 200) {
                    Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())
                    return@Listener
                }
                Functions.showNormalAlert("Altwar Centre", "Password changed, please login again", requireActivity())

                val fragmentManager: FragmentManager = fragmentManager!!
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                // The count is read once and one pop is queued per entry, so the whole back stack
                // is cleared and Back cannot return to the reset screens.
                val count: Int = fragmentManager.backStackEntryCount
                for (i in 0 until count) {
                    fragmentManager.popBackStack()
                }

                // Uses the transaction begun before the pops; it is committed after them.
                fragmentTransaction.replace(
                    R.id.flContent,
                    LoginFragment(), "login_fragment"
                ).commit()
            },
            Response.ErrorListener { _ ->
                llProgress.visibility = View.GONE
                Functions.showNormalAlert("Altwar Centre", "Some error occurred, Please try again later", requireActivity())
            }

        ) {
            // Declares the body as plain JSON for the server.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Initial timeout of 0 with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Access the RequestQueue through your singleton class.
        jsonObjectRequest.tag = this
        // Queued with this fragment as tag, which is what cancelAll in onDestroyView matches on.
        VolleySingleton.requestQueue.add(jsonObjectRequest)
    }

    fun closeKeyboard() {
        // Asserts a context, so this is only valid while the fragment is attached.
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etRepeatPassword.windowToken, 0)
    }

    // Answers still on the way when the view goes are dropped, so no callback reaches a gone view
    override fun onDestroyView() {
        super.onDestroyView()
        VolleySingleton.requestQueue.cancelAll(this)
    }
}
