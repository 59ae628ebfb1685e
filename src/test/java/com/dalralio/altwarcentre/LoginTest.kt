/*
 * Tests of the login form, reached from MainActivity's register screen and from LogOutActivity,
 * driven through the AccountSteps helpers. A good login opens HomeActivity and saves the user's
 * fields in preferences, with the saved access token mapped to the user's id in Centre.tokens. A
 * wrong password brings an alert and hides the progress view; a short mobile or empty password is
 * refused with an alert before any request is logged; leaving before the answer arrives saves no
 * session.
 */
package com.dalralio.altwarcentre

import android.view.View
import android.widget.EditText
import com.dalralio.altwarcentre.AccountSteps.click
import com.dalralio.altwarcentre.AccountSteps.clickLink
import com.dalralio.altwarcentre.AccountSteps.expectAlert
import com.dalralio.altwarcentre.AccountSteps.opened
import com.dalralio.altwarcentre.AccountSteps.prefs
import com.dalralio.altwarcentre.AccountSteps.shown
import com.dalralio.altwarcentre.AccountSteps.tapAndLeave
import com.dalralio.altwarcentre.AccountSteps.type
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.LogOutActivity
import com.dalralio.altwarcentre.activities.MainActivity
import com.dalralio.altwarcentre.fragments.LoginFragment
import com.dalralio.altwarcentre.fragments.RegisterFragment
import com.dalralio.altwarcentre.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Centre

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun server() { Server.server }

    @Test
    fun loginFromTheRegisterScreenSavesTheSessionAndOpensHome() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tvLogin link on the register screen swaps in the login form.
        clickLink(shown<RegisterFragment>(main), R.id.tvLogin)
        val form = shown<LoginFragment>(main)
        // The mobile is typed with a leading "+" and saved without it, as the MOBILE value below
        // shows.
        type(form, R.id.etMobile to "+971502223333", R.id.etPassword to "Manager2")
        click(form, R.id.btLogin)
        assertEquals(HomeActivity::class.java.name, opened(main))
        val p = prefs()
        // Thirteen saved values, checked in the order of the keys read below.
        assertEquals(listOf(true, 2, "Sara", "Nasser", "971502223333", "sara@example.com", 2, "Egypt", 2, "Female", 41, "manager", "101"),
            listOf(p.getBoolean("IS_LOGINED", false), p.getInt("USER_ID", 0), p.getString("USER_FNAME", null), p.getString("USER_LNAME", null),
                p.getString("MOBILE", null), p.getString("EMAIL_ID", null), p.getInt("NATIONALITY_ID", 0), p.getString("NATIONALITY", null),
                p.getInt("GENDER_ID", 0), p.getString("GENDER", null), p.getInt("USER_AGE", 0), p.getString("USER_TYPE", null),
                p.getString("USER_REFERENCE_ID", null)))
        // The saved token is known to Centre and maps to user id 2.
        assertEquals(2, Centre.tokens[p.getString("ACCESS_TOKEN", null)])
    }

    @Test
    fun logOutScreenRefusesAWrongPasswordThenLogsInACustomer() {
        val out = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        val form = shown<LoginFragment>(out)
        type(form, R.id.etMobile to "+971501234567", R.id.etPassword to "Customer2")
        click(form, R.id.btLogin)
        // "Customer2" is the wrong password for this mobile; "Customer1", tried next, is the right
        // one.
        expectAlert("Invalid username or password, Please try again later")
        // The progress view is hidden after the failure, so the form can be used again.
        assertEquals(View.GONE, form.findViewById<View>(R.id.llProgress).visibility)
        type(form, R.id.etPassword to "Customer1")
        click(form, R.id.btLogin)
        assertEquals(HomeActivity::class.java.name, opened(out))
        val p = prefs()
        assertEquals(listOf(true, "Omar", "default"), listOf(p.getBoolean("IS_LOGINED", false), p.getString("USER_FNAME", null), p.getString("USER_TYPE", null)))
        // For a customer the key is absent altogether, not stored as an empty value.
        assertFalse(p.contains("USER_REFERENCE_ID"))
    }

    @Test
    fun loginFormChecksAlertAndSendNothing() {
        val out = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        val form = shown<LoginFragment>(out)
        // Both submissions below must leave the server log at this size, so each one is refused
        // before any request is sent.
        val sent = Server.server.log.size
        // "+971" alone is too short to count as a mobile number.
        type(form, R.id.etMobile to "+971", R.id.etPassword to "Customer1")
        click(form, R.id.btLogin)
        expectAlert("Please enter a valid mobile number")
        type(form, R.id.etMobile to "+971501234567", R.id.etPassword to "")
        click(form, R.id.btLogin)
        expectAlert("Please enter password")
        assertEquals(sent, Server.server.log.size)
        val mobile = form.findViewById<EditText>(R.id.etMobile)
        mobile.setText("+97")
        mobile.clearFocus()
        mobile.requestFocus()
        // After "+97" is typed and the field loses and regains focus, the cursor sits at index 3,
        // the end of the text.
        assertEquals(3, mobile.selectionStart)
    }

    @Test
    fun leavingBeforeTheAnswerDropsTheLogin() {
        tapAndLeave(LoginFragment(), User(), R.id.btLogin, R.id.etMobile to "+971501234567", R.id.etPassword to "Customer1")
        // Leaving before the answer means IS_LOGINED is never set to true.
        assertFalse(prefs().getBoolean("IS_LOGINED", false))
    }
}
