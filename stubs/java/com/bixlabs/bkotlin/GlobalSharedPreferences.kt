// Stand-in for the bkotlin library (not served here): one app-wide store over real SharedPreferences.
package com.bixlabs.bkotlin

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * put() and clear() are staged in one pending editor; apply() or commit() writes them, as with
 * SharedPreferences.Editor. Reads see only written values.
 */
object GlobalSharedPreferences {
    private const val FILE_NAME = "global_shared_preferences"
    private var preferences: SharedPreferences? = null
    private var pending: SharedPreferences.Editor? = null

    @Synchronized
    fun initialize(application: Application): GlobalSharedPreferences {
        preferences = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return this
    }

    private fun prefs(): SharedPreferences =
        preferences ?: throw IllegalStateException("GlobalSharedPreferences.initialize() was not called")

    private fun editor(): SharedPreferences.Editor = pending ?: prefs().edit().also { pending = it }

    @Synchronized
    fun getString(key: String, defaultValue: String): String = prefs().getString(key, defaultValue) ?: defaultValue

    @Synchronized
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs().getBoolean(key, defaultValue)

    @Synchronized
    fun getInt(key: String, defaultValue: Int): Int = prefs().getInt(key, defaultValue)

    /** Stages [value] under [key] by its runtime type; null stages a removal. */
    @Synchronized
    fun put(key: String, value: Any?): GlobalSharedPreferences {
        val editor = editor()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Double -> editor.putFloat(key, value.toFloat())
            else -> editor.putString(key, value.toString())
        }
        return this
    }

    /** Stages removal of every stored value. */
    @Synchronized
    fun clear(): GlobalSharedPreferences {
        editor().clear()
        return this
    }

    @Synchronized
    fun apply() {
        pending?.apply()
        pending = null
    }

    @Synchronized
    fun commit(): Boolean {
        val result = pending?.commit() ?: true
        pending = null
        return result
    }
}
