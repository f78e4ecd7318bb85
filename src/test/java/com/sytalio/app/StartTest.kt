package com.sytalio.app

import android.os.Looper
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.access.fragments.LoginFragment
import com.sytalio.app.views.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun withNoStoredUserTheSplashOpensTheLoginScreenOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = nextStarted()
        assertEquals(AccessActivity::class.java.name, intent.component?.className)
        assertTrue(splash.isFinishing)
        // Both Firebase listeners have had their turn: no second screen follows.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        val access = Robolectric.buildActivity(AccessActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = access.supportFragmentManager.findFragmentByTag("LOGIN")
        assertTrue(fragment is LoginFragment && fragment.isVisible)
        assertTrue(shownTexts(access).contains("¿No tienes cuenta? Regístrate"))
    }
}
