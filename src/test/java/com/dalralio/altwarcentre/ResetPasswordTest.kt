/*
 * Tests the forgot password flow on LogOutActivity, from LoginFragment through
 * ResetPasswordFragment, the code screen and NewPasswordFragment, and back to login. Before each
 * test it puts its own account for a fixed mobile, with password "OldPass9", into Centre, and
 * removes any earlier copy first, so every run starts from that password. The tests check that the
 * new password logs in while the old one is refused. They also check that form errors send no
 * request, that a code never checked by the server leaves the password as it was, and that answers
 * arriving after the screen is gone are dropped.
 */
package com.dalralio.altwarcentre

import android.widget.EditText
import com.dalralio.altwarcentre.AccountSteps.click
import com.dalralio.altwarcentre.AccountSteps.enterOtp
import com.dalralio.altwarcentre.AccountSteps.expectAlert
import com.dalralio.altwarcentre.AccountSteps.host
import com.dalralio.altwarcentre.AccountSteps.opened
import com.dalralio.altwarcentre.AccountSteps.shown
import com.dalralio.altwarcentre.AccountSteps.tapAndLeave
import com.dalralio.altwarcentre.AccountSteps.type
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.LogOutActivity
import com.dalralio.altwarcentre.fragments.LoginFragment
import com.dalralio.altwarcentre.fragments.NewPasswordFragment
import com.dalralio.altwarcentre.fragments.OtpFragment
import com.dalralio.altwarcentre.fragments.ResetPasswordFragment
import com.dalralio.altwarcentre.models.User
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Centre
import standin.CentreAccount

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {
    private val mobile = "971509000090"

    /** An account of this test's own, so that the seeded users keep their passwords. */
    @Before
    fun account() {
        // Read first so the server exists before the account list is changed.
        Server.server
        // Holds Centre's lock while removing and re-adding, so code that also locks Centre never
        // sees the account missing.
        synchronized(Centre) {
            Centre.users.removeAll { it.mobile == mobile }
            Centre.users += CentreAccount(90, mobile, "OldPass9", "Huda", "Salem", "huda@example.com", 1, 2, 28, "default.jpg", "default", null)
        }
    }

    @Test
    fun resetThenTheNewPasswordLogsInAndTheOldIsRefused() {
        val out = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        click(shown<LoginFragment>(out), R.id.tvForgot)
        val reset = shown<ResetPasswordFragment>(out)
        // Typed with "+", while the code is looked up by the bare number.
        type(reset, R.id.etMobile to "+$mobile")
        click(reset, R.id.btNext)
        val otp = shown<OtpFragment>(out)
        enterOtp(otp, Server.otpFor(mobile))
        click(otp, R.id.btNext)
        val form = shown<NewPasswordFragment>(out)
        type(form, R.id.etPassword to "NewPass9", R.id.etRepeatPassword to "NewPass9")
        click(form, R.id.btSubmit)
        // A successful change returns flContent to the login screen, and the alert follows there.
        val login = shown<LoginFragment>(out)
        expectAlert("Password changed, please login again")
        type(login, R.id.etMobile to "+$mobile", R.id.etPassword to "OldPass9")
        click(login, R.id.btLogin)
        // The old password must now fail with the login error.
        expectAlert("Invalid username or password, Please try again later")
        type(login, R.id.etPassword to "NewPass9")
        click(login, R.id.btLogin)
        assertEquals(HomeActivity::class.java.name, opened(out))
    }

    @Test
    fun checksAndAnUncheckedCodeKeepThePassword() {
        val out = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        click(shown<LoginFragment>(out), R.id.tvForgot)
        val reset = shown<ResetPasswordFragment>(out)
        val sent = Server.server.log.size
        // Tapping Next with the field still empty is refused as a missing number.
        click(reset, R.id.btNext)
        expectAlert("Please enter mobile number")
        // The "+971" prefix alone is refused as invalid, not as missing.
        type(reset, R.id.etMobile to "+971")
        click(reset, R.id.btNext)
        expectAlert("Please enter a valid mobile number")
        val field = reset.findViewById<EditText>(R.id.etMobile)
        field.setText("+97")
        field.clearFocus()
        field.requestFocus()
        // After the field is focused again, the cursor sits at the end of "+97", at position 3.
        assertEquals(3, field.selectionStart)
        // The form is hosted with a code that was never checked, so the server refuses the change
        // below.
        val form = host(out, NewPasswordFragment(), User(mobile = mobile, otp = "1234"))
        type(form, R.id.etPassword to "NewPass9", R.id.etRepeatPassword to "NewPass8")
        click(form, R.id.btSubmit)
        expectAlert("Passwords do not match")
        // Both refused forms were stopped before sending anything.
        assertEquals(sent, Server.server.log.size)
        type(form, R.id.etRepeatPassword to "NewPass9")
        click(form, R.id.btSubmit)
        expectAlert("Some error occurred, Please try again later")
        // The refused change left the password as it was.
        assertEquals("OldPass9", Centre.user(mobile)!!.password)
    }

    @Test
    fun answersThatArriveAfterLeavingAreDropped() {
        // The reset screen needs no user data, so an empty User is passed.
        tapAndLeave(ResetPasswordFragment(), User(), R.id.btNext, R.id.etMobile to "+$mobile")
        tapAndLeave(NewPasswordFragment(), User(mobile = mobile, otp = "1234"), R.id.btSubmit, R.id.etPassword to "NewPass9", R.id.etRepeatPassword to "NewPass9")
    }
}
