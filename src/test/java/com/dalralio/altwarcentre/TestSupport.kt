package com.dalralio.altwarcentre

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.android.volley.RequestQueue
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.PreferenceHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The stand-in server, started once per test sandbox and set as the JVM's HTTP proxy. */
object Server {
    val server: StandInServer by lazy { StandInServer().also { it.start(); it.useAsProxy() } }

    /** The last code that send_otp "sent" to [mobile] (the SMS gateway's stand-in is the log). */
    fun otpFor(mobile: String): String = server.log.toList().mapNotNull { Regex("OTP for $mobile: (\\d{4})").find(it) }.last().groupValues[1]
}

/** Idles the main looper until [done] holds (Volley delivers there), failing after [ms]. */
fun waitUntil(ms: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The message of the alert dialog now showing, if any. */
fun alert(): String? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

/** Waits for [from] to start an activity and returns the intent. */
fun nextStarted(from: Activity): Intent {
    var intent: Intent? = null
    waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
    return intent!!
}

/** Launches the activity that [intent] names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** Saves the session that LoginFragment saves after a login of [mobile], with a token the stand-in issued. */
fun signIn(mobile: String = "971501234567") {
    Server.server
    val a = Centre.user(mobile)!!
    val profile = Centre.profile(a)
    val prefs = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())
    mapOf("IS_LOGINED" to true, "USER_ID" to a.id, "USER_FNAME" to a.f_name, "USER_LNAME" to a.l_name, "MOBILE" to a.mobile,
        "EMAIL_ID" to a.email_id, "NATIONALITY_ID" to a.nationality, "GENDER_ID" to a.gender,
        "NATIONALITY" to profile["countryName"].asString, "GENDER" to profile["genderName"].asString, "USER_AGE" to a.age,
        "ACCESS_TOKEN" to Centre.token(a.id)["access_token"], "PROFILE_IMAGE" to a.profile_image, "USER_TYPE" to a.user_type,
        "USER_REFERENCE_ID" to a.referenceId).forEach { (k, v) -> PreferenceHelper.set(prefs, k, v) }
}

/**
 * Runs [start], which sends requests, and [leave], which closes the screen, while the centre's API
 * can't answer; then lets every answer (or its cancelling) through, where a late callback would throw.
 */
fun leaveBeforeAnswers(start: () -> Unit, leave: () -> Unit) {
    val open = openRequests()
    synchronized(Centre) { start(); leave() }
    waitUntil { open.isEmpty() }
}

/** The requests that the app's queue takes from now on, each until it is finished (answered or cancelled). */
fun openRequests(): MutableSet<Any> {
    val open = java.util.Collections.synchronizedSet(mutableSetOf<Any>())
    VolleySingleton.requestQueue.addRequestEventListener { r, e ->
        if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) open.add(r)
        if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) open.remove(r)
    }
    return open
}
