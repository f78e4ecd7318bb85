package com.sytalio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/**
 * Lets the main looper run while background work (network, Firebase, scanner) goes on, until the
 * condition holds (true) or the time is up (false).
 */
fun waitFor(seconds: Long = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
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
