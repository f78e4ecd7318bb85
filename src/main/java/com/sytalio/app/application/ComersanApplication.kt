/*
 * Sets up Firebase and a process-wide Prefs instance when the application process starts.
 */
package com.sytalio.app.application

import android.app.Application
import com.sytalio.app.data.datasource.Prefs
import com.google.firebase.FirebaseApp

class ComersanApplication : Application() {

    companion object {
        /**
         * Stays null until onCreate runs, so any code that reads it earlier gets null.
         */
        var prefs: Prefs? = null
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        prefs = Prefs(applicationContext)
    }

}
