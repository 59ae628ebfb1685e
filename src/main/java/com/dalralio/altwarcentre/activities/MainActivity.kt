/*
 * Shows the registration screen by placing a new RegisterFragment into the flContent container of
 * a window laid out without screen limits.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.fragments.RegisterFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, under the system
        // bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_main)
        val registerFragment = RegisterFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace drops whatever flContent holds, and the tag lets findFragmentByTag find the
        // fragment later. This runs again whenever the activity is recreated.
        fragmentTransaction.replace(R.id.flContent, registerFragment, "register_fragment")
        fragmentTransaction.commit()
    }
}
