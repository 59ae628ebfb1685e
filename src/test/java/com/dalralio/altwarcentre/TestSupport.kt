package com.dalralio.altwarcentre

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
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
