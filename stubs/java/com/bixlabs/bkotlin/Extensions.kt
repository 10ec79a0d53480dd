// Stand-in for the bkotlin library (not served here): small view, text, collection and thread helpers.
@file:JvmName("BKotlinExtensions")

package com.bixlabs.bkotlin

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.random.Random

/** Log tag: the receiver's simple class name. */
val Any.TAG: String
    get() = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun show(vararg views: View) = views.forEach { it.show() }

fun hide(vararg views: View) = views.forEach { it.hide() }

/** Makes the view visible and animates its alpha up to 1. */
fun View.fadeIn(duration: Long = 300L) {
    animate().cancel()
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration)
}

/** Animates the view's alpha down to 0, then makes it INVISIBLE (a later fadeIn cancels that). */
fun View.fadeOut(duration: Long = 300L) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction { visibility = View.INVISIBLE }
}

/** The view's bounds in screen coordinates. */
fun View.locateInScreen(): Rect? {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** Runs [action] now on the main thread, or posts it there from any other thread. */
fun runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
}

fun CharSequence?.isNotBlankOrEmpty(): Boolean = this != null && this.isNotBlank()

fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = this != null && this.isNotEmpty()

/** Collection form only, so String?.isNullOrEmpty() still resolves to the standard library. */
fun <T> Collection<T>?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()

/** A random Int in the closed range; an empty range gives start. */
fun ClosedRange<Int>.random(): Int =
    if (endInclusive > start) start + Random.nextInt(endInclusive - start + 1) else start

class AttemptResult<out T>(val value: T?, val error: Throwable?)

/** Runs [block], catching any Throwable into the result. */
inline fun <T> attempt(block: () -> T): AttemptResult<T> =
    try {
        AttemptResult(block(), null)
    } catch (e: Throwable) {
        AttemptResult(null, e)
    }
