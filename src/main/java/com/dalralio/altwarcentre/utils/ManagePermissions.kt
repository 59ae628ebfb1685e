/*
 * Checks a list of runtime permissions and requests only the missing ones. The request goes
 * through the fragment when one is given, otherwise through the activity, always with the given
 * request code. The user's answer arrives later in that fragment's or activity's permission-result
 * callback under the same code.
 */
package com.dalralio.altwarcentre.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class ManagePermissions(
    val activity: Activity,
    val fragment: Fragment?,
    val list: List<String>,
    val code: Int
) {
    /**
     * Returns true only when nothing is missing, including for an empty list. false means a
     * request was started and its result comes back asynchronously.
     */
    fun checkAndRequestPermissions(): Boolean {
        val missing = list.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (missing.isEmpty()) return true
        if (fragment != null) fragment.requestPermissions(missing, code)
        else ActivityCompat.requestPermissions(activity, missing, code)
        return false
    }
}
