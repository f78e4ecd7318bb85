/*
 * Stores a User and an InfoApp as Gson JSON strings in a private SharedPreferences file. Each
 * property reads and writes its own key, so the two values are independent, and each clear method
 * removes only its own key. Writes use apply, which updates memory at once and saves to disk in
 * the background.
 */
package com.sytalio.app.data.datasource

import android.content.Context
import android.content.SharedPreferences
import com.sytalio.app.data.InfoApp
import com.sytalio.app.data.User
import com.google.gson.Gson

class Prefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var user: User?
        get() {
            // A missing key falls back to an empty string, which Gson parses to null; a stored
            // null was written as the JSON text "null" and also reads back as null.
            return Gson().fromJson(prefs.getString(SHARED_USER, ""), User::class.java)
        }
        set(value) {
            prefs.edit().putString(SHARED_USER, Gson().toJson(value)).apply()
        }

    fun clearDataUser() {
        prefs.edit().remove(SHARED_USER).apply()
    }

    var infoApp: InfoApp?
        get() {
            return Gson().fromJson(prefs.getString(SHARED_INFO, ""), InfoApp::class.java)
        }
        set(value) {
            prefs.edit().putString(SHARED_INFO, Gson().toJson(value)).apply()
        }

    fun clearDataInfo() {
        prefs.edit().remove(SHARED_INFO).apply()
    }

    companion object {

        const val PREFS_NAME = "comersan.prefs"
        const val SHARED_INFO = "pref_info"
        const val SHARED_USER = "pref_user"
    }

}
