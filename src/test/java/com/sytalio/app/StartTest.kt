/*
 * Tests the splash screen's choice at startup against a BackendStub server. With no stored user it
 * opens AccessActivity, whose LOGIN fragment shows. With a stored user that the server accepts, it
 * refreshes the user and the info links, then opens MainActivity. With a stored user that the
 * server refuses, it opens AccessActivity.
 */
package com.sytalio.app

import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.User
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.access.fragments.LoginFragment
import com.sytalio.app.views.main.MainActivity
import com.sytalio.app.views.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : BackendTest() {

    @Test
    fun withNoStoredUserTheSplashOpensTheLoginScreenOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = nextStarted()
        assertEquals(AccessActivity::class.java.name, intent.component?.className)
        assertTrue(splash.isFinishing)
        // Both Firebase listeners have had their turn: no second screen follows.
        assertNull(nextStartedOrNull(1))

        val access = Robolectric.buildActivity(AccessActivity::class.java, intent).setup().get()
        // One looper turn lets the first fragment commit before it is looked up by its tag.
        runFor(0)
        val fragment = access.supportFragmentManager.findFragmentByTag("LOGIN")
        assertTrue(fragment is LoginFragment && fragment.isVisible)
        assertTrue(shownTexts(access).contains("¿No tienes cuenta? Regístrate"))
    }

    @Test
    fun aStoredUserIsLoggedInAgainAndTheInfoLinksAreFetched() {
        ComersanApplication.prefs?.user = User(email = "lucia@correo.example", pass = "lucia123")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        // The stored user had no points, so the 80 here can only come from the login answer, and
        // the info links from the server.
        assertEquals(80, ComersanApplication.prefs?.user?.points)
        assertEquals(backend.data.info, ComersanApplication.prefs?.infoApp)
    }

    @Test
    fun aRejectedStoredLoginOpensTheAccessScreen() {
        // This password doesn't match the one the stub holds for this email, so the login is
        // refused.
        ComersanApplication.prefs?.user = User(email = "lucia@correo.example", pass = "old-pass")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(AccessActivity::class.java.name, nextStarted().component?.className)
    }
}
