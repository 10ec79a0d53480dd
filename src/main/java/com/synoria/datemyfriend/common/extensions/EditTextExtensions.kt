/*
 * Keyboard helpers for an activity's input method. dismissKeyboard hides the keyboard for
 * whichever view currently has focus, not necessarily this EditText, and only while the input
 * method is accepting text.
 */
package com.synoria.datemyfriend.common.extensions

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.dismissKeyboard(context: Activity) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (imm.isAcceptingText) {
        imm.hideSoftInputFromWindow(context.currentFocus?.windowToken, 0)
    }
}

fun EditText.showKeyboard(context: Activity) {
    requestFocus()
    // The request to show the keyboard runs 1000 ms after focus is requested, posted on this view.
    postDelayed({
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }, 1000)
}
