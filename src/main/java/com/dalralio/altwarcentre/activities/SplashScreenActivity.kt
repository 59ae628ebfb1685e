/*
 * Shows a full-screen splash layout, waits on a background thread, then routes the user by a
 * stored session flag: HomeActivity when it is set, MainActivity otherwise. For an active session
 * it first reapplies the stored language if it differs from the current locale, so Home opens in
 * that language.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import java.util.Locale

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_splashscreen)

        val timerThread = object : Thread() {
            override fun run() {
                super.run()
                try {
                    // 2 * 1000 + 1000 = 3000 ms, a three-second pause.
                    sleep((2 * 1000 + 1000).toLong())
                    val prefs = PreferenceHelper.defaultPrefs(applicationContext)
                    // Defaults to false, so with no stored flag the user goes to MainActivity.
                    val isSessionActive: Boolean = prefs.getBoolean("IS_LOGINED", false)

                    if(isSessionActive){
                        // "LOACLE" is read with this exact spelling and defaults to "en";
                        // TransactionDetailsActivity reads the same key.
                        val locale = prefs.getString("LOACLE", "en")
                        if (!Functions.getCurrentLocale(applicationContext).language.equals(locale)) {
                            Functions.setLocale(Locale(locale),applicationContext)
                        }
                        val intent= Intent(baseContext,HomeActivity::class.java)
                        startActivity(intent)
                    }
                    else{
                        val intent = Intent(baseContext, MainActivity::class.java)
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    // Any exception, including an interrupted sleep, is only printed and no
                    // activity is started.
                    e.printStackTrace()
                }
            }
        }
        timerThread.start()
    }
}
