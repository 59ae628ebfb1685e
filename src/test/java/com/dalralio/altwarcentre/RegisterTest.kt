/*
 * Covers sign-up and the account screens that go with it. AccountSteps holds the shared steps: it
 * types into fields, taps views, fires a text's single clickable span, fills the four code boxes,
 * and hosts a fragment with its user passed as Gson JSON. It also returns a country picker's
 * result and taps a button just before the screen is destroyed. RegisterTest walks MainActivity
 * from sign-up through the code check and the completion form to HomeActivity, then compares the
 * saved preferences with the account Centre holds. Other tests check that form errors raise alerts
 * without any request, that a resent code works, that links open the right screens, guest entry,
 * and answers that arrive after leaving.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.AccountSteps.click
import com.dalralio.altwarcentre.AccountSteps.clickLink
import com.dalralio.altwarcentre.AccountSteps.enterOtp
import com.dalralio.altwarcentre.AccountSteps.expectAlert
import com.dalralio.altwarcentre.AccountSteps.host
import com.dalralio.altwarcentre.AccountSteps.opened
import com.dalralio.altwarcentre.AccountSteps.pickCountry
import com.dalralio.altwarcentre.AccountSteps.prefs
import com.dalralio.altwarcentre.AccountSteps.shown
import com.dalralio.altwarcentre.AccountSteps.tapAndLeave
import com.dalralio.altwarcentre.AccountSteps.type
import com.dalralio.altwarcentre.activities.CountriesActivity
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.LogOutActivity
import com.dalralio.altwarcentre.activities.MainActivity
import com.dalralio.altwarcentre.fragments.CompleteRegisterFragment
import com.dalralio.altwarcentre.fragments.LoginFragment
import com.dalralio.altwarcentre.fragments.OtpFragment
import com.dalralio.altwarcentre.fragments.RegisterFragment
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre

/** Steps the account screens share (register, login, reset password, pickers). */
object AccountSteps {
    /**
     * Each pair is a view id and the text to put into that EditText. Pairs are applied in order,
     * so a later pair for the same id wins.
     */
    fun type(root: View, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> root.findViewById<EditText>(id).setText(text) }
    fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()
    /**
     * single() throws unless the text holds exactly one ClickableSpan, so each link field must
     * carry one link only.
     */
    fun clickLink(root: View, id: Int) = root.findViewById<TextView>(id).let { tv ->
        (tv.text as Spanned).getSpans(0, tv.length(), ClickableSpan::class.java).single().onClick(tv)
    }
    /**
     * Digit i goes into the i-th of the four boxes. A code longer than four digits throws an index
     * error.
     */
    fun enterOtp(root: View, code: String) = code.forEachIndexed { i, d ->
        root.findViewById<EditText>(intArrayOf(R.id.etOtp1, R.id.etOtp2, R.id.etOtp3, R.id.etOtp4)[i]).setText(d.toString())
    }
    /** Waits until the activity's flContent shows an [F] and returns its view. */
    inline fun <reified F : Fragment> shown(a: AppCompatActivity): View {
        // The cast to F makes the wait ignore whatever fragment flContent held before, and it also
        // waits until that fragment has created its view.
        waitUntil { (a.supportFragmentManager.findFragmentById(R.id.flContent) as? F)?.view != null }
        return a.supportFragmentManager.findFragmentById(R.id.flContent)!!.view!!
    }
    /** Shows [f], given the user as the previous screen hands it on, in the activity's flContent. */
    fun host(a: AppCompatActivity, f: Fragment, user: User): View {
        // The fragment reads its user from the "user" argument, so the user is put there as JSON
        // before the fragment is attached.
        f.arguments = Bundle().apply { putString("user", Gson().toJson(user)) }
        // replace removes any earlier fragment, so flContent holds only f, which is what shown and
        // findFragmentById expect.
        a.supportFragmentManager.beginTransaction().replace(R.id.flContent, f).commit()
        waitUntil { f.view != null }
        return f.view!!
    }
    fun expectAlert(message: String) {
        // runCatching swallows the timeout, so the assertEquals below fails with the alert
        // actually shown rather than with a timeout.
        runCatching { waitUntil(10_000) { alert() == message } }
        assertEquals(message, alert())
    }
    fun opened(a: Activity): String = nextStarted(a).component!!.className
    fun prefs() = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())
    /** Picks the country in [row] of the CountriesActivity that [from] started, and hands the result back. */
    fun pickCountry(from: Activity, row: Int) {
        // Taking the start from both queues leaves later calls to nextStarted or opened free to
        // see the next start, not this picker.
        val pick = shadowOf(from).nextStartedActivityForResult
        shadowOf(from).nextStartedActivity // the same start, as listed among plain starts
        val countries = launch<CountriesActivity>(pick.intent)
        val list = countries.findViewById<RecyclerView>(R.id.recyclerView)
        // The row's view holder exists only after the list has laid out, so the click waits for
        // it.
        waitUntil { list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Hands the picker's result code and intent back to from, matched to the request it was
        // started with.
        shadowOf(from).receiveResult(pick.intent, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
    }
    /** Shows [f] in a new LogOutActivity, fills [fields], taps [button] and closes the screen before the answer comes. */
    fun tapAndLeave(f: Fragment, user: User, button: Int, vararg fields: Pair<Int, String>) {
        // setup() runs create, start and resume, so the fragment is hosted in a live activity.
        val screen = Robolectric.buildActivity(LogOutActivity::class.java).setup()
        val root = host(screen.get(), f, user)
        type(root, *fields)
        // The tap comes first and the teardown second, and the teardown runs pause, stop and
        // destroy in lifecycle order.
        leaveBeforeAnswers({ click(root, button) }, { screen.pause().stop().destroy() })
    }
}

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * Reads Server.server before each test so that the server is in place before any screen
     * starts.
     */
    @Before
    fun server() { Server.server }

    private fun signUp(main: MainActivity, mobile: String) {
        // The mobile number is typed with its "+", and the registration test expects it saved
        // without one.
        type(shown<RegisterFragment>(main), R.id.etFName to "Lina", R.id.etLName to "Saleh", R.id.etMobile to mobile, R.id.etMail to "lina@example.com")
        // The button is looked up from flContent's root, which holds the fragment's view.
        click(main.findViewById(R.id.flContent), R.id.btSignUp)
    }

    private fun chooseGender(root: View, item: Int) {
        click(root, R.id.etGender)
        // The latest alert dialog is the gender choice opened by the tap above.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(item)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The field is filled after the dialog is confirmed, so the wait makes sure the choice has
        // landed before the caller goes on.
        waitUntil { root.findViewById<EditText>(R.id.etGender).text.isNotEmpty() }
    }

    @Test
    fun registerWithTheTypedCodeOpensHomeWithTheSession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signUp(main, "+971509876543")
        val otp = shown<OtpFragment>(main)
        // otpFor takes the number without the "+" that was typed on the sign-up form.
        enterOtp(otp, Server.otpFor("971509876543"))
        click(otp, R.id.btNext)
        val form = shown<CompleteRegisterFragment>(main)
        click(form, R.id.etNationality)
        // Row 1 of the countries list shows up in the preferences below as "Egypt" with id 2.
        pickCountry(main, 1)
        // Item 1 is saved as "Female" with id 2, while item 0 shows "Male", as another test
        // checks.
        chooseGender(form, 1)
        type(form, R.id.etAge to "30", R.id.etPassword to "Lina2024", R.id.etRepeatPassword to "Lina2024")
        click(form, R.id.btSubmit)
        assertEquals(HomeActivity::class.java.name, opened(main))
        val p = prefs()
        // The getters' defaults (false, null, 0) differ from every expected value, so a missing
        // key fails the check.
        assertEquals(listOf(true, "Lina", "971509876543", "lina@example.com", "Egypt", 2, "Female", 2, 30),
            listOf(p.getBoolean("IS_LOGINED", false), p.getString("USER_FNAME", null), p.getString("MOBILE", null), p.getString("EMAIL_ID", null),
                p.getString("NATIONALITY", null), p.getInt("NATIONALITY_ID", 0), p.getString("GENDER", null), p.getInt("GENDER_ID", 0), p.getInt("USER_AGE", 0)))
        val account = Centre.user("971509876543")!!
        // The saved access token must map in Centre.tokens to the new account's id, which ties the
        // session to this account.
        assertEquals(account.id, Centre.tokens[p.getString("ACCESS_TOKEN", null)])
        assertEquals(listOf(2, 2, 30, "Lina2024"), listOf(account.nationality, account.gender, account.age, account.password))
    }

    @Test
    fun registerFormChecksAlertAndSendNothing() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val form = shown<RegisterFragment>(main)
        // The log size is taken before the checks and compared at the end, which proves that no
        // failed check sent a request.
        val sent = Server.server.log.size
        type(form, R.id.etFName to "Lina", R.id.etLName to "Saleh", R.id.etMail to "lina@example.com")
        click(form, R.id.btSignUp)
        expectAlert("Please fill all fields")
        val mobile = form.findViewById<EditText>(R.id.etMobile)
        // Focusing the empty mobile field fills it with the "+971" prefix.
        mobile.requestFocus()
        assertEquals("+971", mobile.text.toString())
        mobile.setText("+97")
        mobile.clearFocus()
        mobile.requestFocus()
        // With only the "+971" prefix left, the number is refused as invalid rather than as an
        // empty field.
        mobile.setText("+971")
        click(form, R.id.btSignUp)
        expectAlert("Please enter a valid mobile number")
        // "lina@example" has no part after a dot, and it is refused as an email.
        type(form, R.id.etMobile to "+971509876545", R.id.etMail to "lina@example")
        click(form, R.id.btSignUp)
        expectAlert("Please enter a valid email")
        assertEquals(View.GONE, form.findViewById<View>(R.id.llProgress).visibility)
        assertEquals(sent, Server.server.log.size)
    }

    @Test
    fun wrongCodeIsRefusedAndTheResentCodeWorks() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signUp(main, "+971509876546")
        val otp = shown<OtpFragment>(main)
        // "0000" does not match the code sent, so the next step is refused with an alert.
        enterOtp(otp, "0000")
        click(otp, R.id.btNext)
        expectAlert("You have entered incorrect OTP, Please try again")
        clickLink(otp, R.id.tvOtp)
        // After a resend the link turns INVISIBLE, so the wait confirms the resend went through.
        waitUntil { otp.findViewById<View>(R.id.tvOtp).visibility == View.INVISIBLE }
        // Two entries are expected: one from sign-up and one from the resend.
        assertEquals(2, Server.server.log.count { it.startsWith("OTP for 971509876546") })
        enterOtp(otp, Server.otpFor("971509876546"))
        click(otp, R.id.btNext)
        shown<CompleteRegisterFragment>(main)
    }

    @Test
    fun completionFormChecksAndAnAlreadyRegisteredMobile() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The form is hosted with a ready user, which skips sign-up; this mobile already has an
        // account, whose password "Customer1" must survive the test.
        val form = host(main, CompleteRegisterFragment(), User(fName = "Omar", lName = "Haddad", mobile = "971501234567", emailId = "omar@example.com", otp = "1234"))
        click(form, R.id.etNationality)
        // A cancelled picker result leaves the nationality empty, so the submit below still lacks
        // a field.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        chooseGender(form, 0)
        assertEquals("Male", form.findViewById<EditText>(R.id.etGender).text.toString())
        val sent = Server.server.log.size
        click(form, R.id.btSubmit)
        expectAlert("Please fill all fields")
        // Typing the nationality stands in for the picker. The passwords differ on purpose.
        type(form, R.id.etNationality to "Jordan", R.id.etAge to "34", R.id.etPassword to "Omar1", R.id.etRepeatPassword to "Omar2")
        click(form, R.id.btSubmit)
        expectAlert("Passwords do not match")
        assertEquals(sent, Server.server.log.size)
        type(form, R.id.etRepeatPassword to "Omar1")
        click(form, R.id.btSubmit)
        // Submitting a number that is already registered gives the general error, and the stored
        // password stays unchanged.
        expectAlert("Some error occurred, Please try again later")
        assertEquals("Customer1", Centre.user("971501234567")!!.password)
    }

    @Test
    fun linksOpenLoginTermsAndBackToSignUp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickLink(shown<RegisterFragment>(main), R.id.tvTerms)
        val terms = nextStarted(main)
        assertEquals(Intent.ACTION_VIEW to "http://terms-site.example/mobile_app/terms.html", terms.action to terms.dataString)
        // tvLogin switches flContent to LoginFragment, and that fragment's tvSignup switches it
        // back.
        clickLink(shown<RegisterFragment>(main), R.id.tvLogin)
        clickLink(shown<LoginFragment>(main), R.id.tvSignup)
        shown<RegisterFragment>(main)
    }

    @Test
    fun skipNowOpensHomeAsGuest() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(shown<RegisterFragment>(main), R.id.llSkipNow)
        assertEquals(HomeActivity::class.java.name, opened(main))
        val p = prefs()
        // The default for IS_LOGINED is true, so reading false proves that the guest entry saved
        // it.
        assertEquals(false to "Guest", p.getBoolean("IS_LOGINED", true) to p.getString("USER_FNAME", null))
        // The guest session's token must map to id 0 in Centre.tokens.
        assertEquals(0, Centre.tokens[p.getString("ACCESS_TOKEN", null)])
    }

    @Test
    fun answersThatArriveAfterLeavingAreDropped() {
        // The user carries the code "0000", which the OTP screen sends when Next is tapped.
        val user = User(fName = "Lina", lName = "Saleh", mobile = "971509876547", emailId = "lina@example.com", otp = "0000")
        tapAndLeave(RegisterFragment(), user, R.id.btSignUp,
            R.id.etFName to "Lina", R.id.etLName to "Saleh", R.id.etMobile to "+971509876547", R.id.etMail to "lina@example.com")
        // No fields are typed, because the user argument already holds the code.
        tapAndLeave(OtpFragment(), user, R.id.btNext)
        tapAndLeave(CompleteRegisterFragment(), user, R.id.btSubmit, R.id.etNationality to "Jordan", R.id.etGender to "Female",
            R.id.etAge to "29", R.id.etPassword to "Lina2024", R.id.etRepeatPassword to "Lina2024")
    }
}
