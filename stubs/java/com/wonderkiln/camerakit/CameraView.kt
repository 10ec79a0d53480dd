// Stand-in for the CameraKit library (not served here): a plain preview area; no camera device is opened,
// a capture delivers a solid-colour picture of the view's size.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var isStarted = false
        private set

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    /** Calls back on the main thread with the captured picture. */
    fun captureImage(callback: (CameraKitImage?) -> Unit) {
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.DKGRAY)
        post { callback(CameraKitImage(bitmap)) }
    }
}
