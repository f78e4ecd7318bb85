/*
 * Extension helpers for views and context: an email format check, a snackbar with a custom font
 * and up to five lines, opening a link in a Custom Tab, and short count-up and half-turn rotation
 * animations. Each helper is independent and starts its effect at once.
 */
package com.sytalio.app.utils

import android.animation.ValueAnimator
import android.content.Context
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.res.ResourcesCompat

import com.sytalio.app.R
import com.google.android.material.snackbar.Snackbar

fun String.isValidEmail() =
    Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun View.showSnackBar(msg: String, time: Int = Snackbar.LENGTH_LONG) {
    val snackBar = Snackbar.make(this, msg, time)
    snackBar?.view?.findViewById<TextView>(R.id.snackbar_text)
        ?.apply {
            typeface = ResourcesCompat.getFont(this@showSnackBar.context, R.font.montserrat_semi_bold)
            maxLines = 5
        }
    snackBar?.show()
}

fun Context.openInChromeCustomTab(url: String?) {
    // A null or empty input falls back to URL_WEB_SITE, so a missing link still opens the site.
    val urlCheck = if (url.isNullOrEmpty()) URL_WEB_SITE else url
    val customTab = CustomTabsIntent.Builder().build()
    customTab.launchUrl(this, Uri.parse(urlCheck))
}

fun TextView.setTextCountAnimate(from: Int = 0, value: Int = 0) {
    // Counts from `from` to `value` over one second. For example, 0 to 250 rewrites the text with
    // each intermediate integer, and a lower `value` counts down.
    val animator = ValueAnimator.ofInt(from, value).apply {
        duration = 1000L
        addUpdateListener {
            text = it.animatedValue.toString()
        }
    }
    animator.start()
}

fun View.rotateAnimation(timeMillis: Long = 1000L) {
    // Rotates half a turn around the view's centre, at 0.5 of its width and height. Because
    // fillAfter is not set, the view snaps back when the animation ends.
    val anim = RotateAnimation(
        0f, 180f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = timeMillis
        interpolator = LinearInterpolator()
    }
    startAnimation(anim)
}
