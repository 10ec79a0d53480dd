package com.synoria.datemyfriend.common.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Turns a drawable into a bitmap. BitmapDrawable's own bitmap is returned directly. Any other
 * drawable is drawn onto a new ARGB_8888 bitmap sized from its bounds, or from its intrinsic size
 * when the bounds are empty. ensurePositive turns zero or negative sizes into 1.
 */
fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return this.bitmap
    }

    // Intrinsic sizes are -1 for drawables that have none, which ensurePositive then clamps to 1.
    val width = if (this.bounds.isEmpty) this.intrinsicWidth else this.bounds.width()
    val height = if (this.bounds.isEmpty) this.intrinsicHeight else this.bounds.height()

    val bitmap = Bitmap.createBitmap(width.ensurePositive(), height.ensurePositive(),
        Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // This overwrites the drawable's bounds, so the change stays on the drawable after the call.
    this.setBounds(0, 0, canvas.width, canvas.height)
    this.draw(canvas)

    return bitmap
}

// Bitmap.createBitmap needs a width and height above zero
fun Int.ensurePositive(): Int {
    return if (this <= 0) 1 else this
}
