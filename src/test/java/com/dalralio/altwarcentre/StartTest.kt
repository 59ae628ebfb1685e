/*
 * Checks where the splash screen sends the user. With no saved session its next activity is
 * MainActivity, whose sign-up button reads "Sign up". With IS_LOGINED true and LOACLE "ar" saved
 * in the default preferences, the splash starts HomeActivity and the app's current locale becomes
 * Arabic.
 */
package com.dalralio.altwarcentre

import android.widget.TextView
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.MainActivity
import com.dalralio.altwarcentre.activities.SplashScreenActivity
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun server() { Server.server }

    @Test
    fun freshStartShowsTheRegisterForm() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val main = launch<MainActivity>(nextStarted(splash))
        assertEquals("Sign up", main.findViewById<TextView>(R.id.btSignUp).text.toString())
    }

    @Test
    fun savedSessionOpensHomeInItsLanguage() {
        val prefs = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())
        prefs.edit().putBoolean("IS_LOGINED", true).putString("LOACLE", "ar").commit()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val intent = nextStarted(splash)
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("ar", Functions.getCurrentLocale(RuntimeEnvironment.getApplication()).language)
    }
}
