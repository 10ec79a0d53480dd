/*
 * Shorthand extensions that switch a View's enabled state off or on.
 */
package com.synoria.datemyfriend.common.extensions

import android.view.View

fun View.disable() {
    isEnabled = false
}

fun View.enable() {
    isEnabled = true
}
