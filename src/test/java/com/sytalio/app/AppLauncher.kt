package com.sytalio.app

import android.app.Activity
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.User
import com.sytalio.app.views.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (ComersanApplication, then the launcher SplashActivity), follows
 * each screen it opens and prints the screen's class and the texts it shows, against the backend
 * stand-in on a free local port. With -Dlogin=EMAIL, that account of stubs/backend/accounts.json is
 * the stored user. Not part of the test run: start it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val backend = startBackend()
        System.getProperty("login")?.let {
            ComersanApplication.prefs?.user = User(email = it, pass = backend.account(it).pass)
        }
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            runFor(1)
            println("== ${activity.javaClass.simpleName}")
            shownTexts(activity).forEach { println("   $it") }
            val next = nextStartedOrNull(5) ?: break
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
        backend.stop()
    }
}
