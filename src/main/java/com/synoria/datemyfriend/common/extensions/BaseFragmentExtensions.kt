/*
 * Helper extensions for BaseFragment: dp-to-pixel conversion, window size, error logging under
 * BaseFragment.TAG and short toasts. The resource-id overloads resolve the string and delegate to
 * the String versions.
 */
package com.synoria.datemyfriend.common.extensions

import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.ui.BaseFragment

fun BaseFragment.dipToDevicePixels(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        resources.displayMetrics)
}

/**
 * Returns width and height in pixels, or (0, 0) when the fragment has no activity, since the
 * metrics are then never filled.
 */
fun BaseFragment.getWindowDimensions(): Pair<Int, Int> {
    val displayMetrics = DisplayMetrics()
    activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
    return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

fun BaseFragment.logError(error: String) {
    Log.e(BaseFragment.TAG, error)
}

fun BaseFragment.showError(message: String? = null) {
    // A null message falls back to the generic error string. activity!! throws when the fragment
    // is not attached.
    Toast.makeText(activity!!, message ?: getString(R.string.generic_error_message),
        Toast.LENGTH_SHORT).show()
}

fun BaseFragment.showMessage(message: String) {
    Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
}

fun BaseFragment.showError(resId: Int) {
    showError(context?.getString(resId))
}

fun BaseFragment.showMessage(resId: Int) {
    // Throws when the fragment has no context, unlike showError(resId), which then shows the
    // generic error.
    showMessage(context?.getString(resId)!!)
}
