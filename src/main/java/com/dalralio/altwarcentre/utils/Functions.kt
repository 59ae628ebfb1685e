/*
 * Stateless helpers used across screens: a one-button alert, a connectivity check, email
 * validation, and reading and applying the locale. It also computes a bitmap subsample factor and
 * compresses a bitmap to JPEG bytes. setLocale also persists the chosen language in the default
 * preferences through PreferenceHelper.
 */
package com.dalralio.altwarcentre.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Build
import android.util.Patterns
import com.dalralio.altwarcentre.R
import java.io.ByteArrayOutputStream
import java.util.Locale

object Functions {
    /**
     * The OK button has no listener, so tapping it only dismisses the dialog.
     */
    fun showNormalAlert(title: String, message: String, activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.ok), null)
            .show()
    }

    fun isNetworkConnected(activity: Activity): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network as well as when the network is not
        // connected.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Null or empty input returns false before the pattern is tried.
     */
    fun isValidEmail(text: CharSequence?): Boolean =
        !text.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    fun getCurrentLocale(context: Context): Locale {
        val config = context.resources.configuration
        // On API 24 and above the first locale of the list is used; older versions have only the
        // single locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale
    }

    fun setLocale(locale: Locale, context: Context) {
        Locale.setDefault(locale)
        // When the context is the application itself, both entries are the same Resources object,
        // so the set holds one entry and it is updated once.
        for (resources in setOf(context.resources, context.applicationContext.resources)) {
            val config = resources.configuration
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        // Stores only the language code, for example "ar", under the key "LOACLE".
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(context), "LOACLE", locale.language)
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: for 4000×3000 and 1000×1000 the halves are 2000×1500. A factor of 1 passes and
     * doubles to 2. At 2 the halved height is 750, which is below 1000, so the result is 2.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun getFileDataFromDrawable(bitmap: Bitmap?): ByteArray {
        val stream = ByteArrayOutputStream()
        // A null bitmap writes nothing, so the result is an empty array; otherwise it is JPEG at
        // quality 80.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return stream.toByteArray()
    }
}
