/*
 * Wraps the default SharedPreferences in Prefs, which delegates every SharedPreferences method and
 * adds index operators. set writes a value by its runtime type, or removes the key for null, and
 * saves with apply. get reads the raw value from the all map and returns it only if it has the
 * requested type, otherwise the default.
 */
package com.dalralio.altwarcentre.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceHelper {
    fun defaultPrefs(context: Context) = Prefs(PreferenceManager.getDefaultSharedPreferences(context))

    /**
     * Delegation makes Prefs a full SharedPreferences, so getInt and getString work on it
     * directly.
     */
    class Prefs(prefs: SharedPreferences) : SharedPreferences by prefs {
        operator fun set(key: String, value: Any?) = PreferenceHelper.set(this, key, value)

        inline operator fun <reified T : Any> get(key: String, defaultValue: T? = null): T? =
            PreferenceHelper.get(this, key, defaultValue)
    }

    /**
     * null removes the key. Any type not listed, such as Double or a Set, throws before anything
     * is applied. apply writes asynchronously.
     */
    fun set(prefs: SharedPreferences, key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw UnsupportedOperationException("Unsupported preference type")
        }
        editor.apply()
    }

    inline fun <reified T : Any> get(prefs: SharedPreferences, key: String, defaultValue: T? = null): T? =
        prefs.all[key] as? T ?: defaultValue
}
