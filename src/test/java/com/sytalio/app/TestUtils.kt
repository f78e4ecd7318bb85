package com.sytalio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.sytalio.app.views.utils.PopUpFragment
import com.sytalio.backend.BackendStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** The backend stand-in on a free local port, with the app pointed at it. */
fun startBackend() = BackendStub().start().also { System.setProperty("comersan.api.url", it.url) }

/** Each test runs against a backend stand-in of its own. */
abstract class BackendTest {
    lateinit var backend: BackendStub

    @Before
    fun setUpBackend() {
        backend = startBackend()
    }

    @After
    fun tearDownBackend() = backend.stop()
}

fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/**
 * Lets the main looper run while background work (network, Firebase, scanner) goes on, until the
 * condition holds (true) or the time is up (false).
 */
fun waitFor(seconds: Long = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Lets the app run this long (at least one turn of the main looper). */
fun runFor(seconds: Long) {
    waitFor(seconds) { false }
}

fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
    if (!waitFor(seconds, condition)) fail("timed out waiting")
}

/** The next activity the app started, waiting for it; null when none comes in time. */
fun nextStartedOrNull(seconds: Long = 10): Intent? {
    var intent: Intent? = null
    waitFor(seconds) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { intent = it } != null }
    return intent
}

fun nextStarted(): Intent = nextStartedOrNull() ?: throw AssertionError("no activity was started")

/** Every text a person sees in the view tree, in order. */
fun shownTexts(view: View?): List<String> = when {
    view == null || !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString(), view.hint?.toString() ?: "").filter { it.isNotEmpty() }
    else -> listOfNotNull(view.contentDescription?.toString())
}

fun shownTexts(activity: Activity) = shownTexts(activity.window.decorView)

private fun texts(view: View?, id: Int): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
    is TextView -> if (view.id == id) listOf(view.text.toString()) else emptyList()
    else -> emptyList()
}

/**
 * Waits for a snackbar with this text, then lets it time out, so the next one is not queued behind
 * it (a queued snackbar is held weakly and may be collected before it shows).
 */
fun assertSnackbar(activity: Activity, text: String) {
    if (!waitFor { texts(activity.window.decorView, R.id.snackbar_text).contains(text) }) {
        fail("no snackbar '$text', shown: " + texts(activity.window.decorView, R.id.snackbar_text))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
}

/** Waits for the popup shown under this tag, with this title. */
fun popUp(activity: FragmentActivity, title: String, tag: String = PopUpFragment.POPUP_TAG): DialogFragment {
    var popUp: DialogFragment? = null
    waitUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.also { popUp = it }?.view != null }
    val shown = texts(popUp!!.view, R.id.popup__lb__title)
    if (shown != listOf(title)) fail("popup title $shown, not '$title'")
    return popUp!!
}

fun DialogFragment.close() = requireView().findViewById<View>(R.id.popup__img__close_btn).performClick()

fun DialogFragment.ok() = requireView().findViewById<View>(R.id.popup__btn__ok).performClick()

/** The back key on the popup's dialog. */
fun DialogFragment.back() = requireDialog().onBackPressed()
