/*
 * Compares two bitmaps by copying each one's raw pixels into a buffer of height × rowBytes bytes
 * and comparing the arrays byte for byte. Bitmaps of different size or row stride give arrays of
 * different lengths and so compare unequal.
 */
package com.synoria.datemyfriend.common.extensions

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.Arrays

fun Bitmap.isEqual(to: Bitmap): Boolean {
    val buffer1 = ByteBuffer.allocate(this.height * this.rowBytes)
    this.copyPixelsToBuffer(buffer1)

    val buffer2 = ByteBuffer.allocate(to.height * to.rowBytes)
    to.copyPixelsToBuffer(buffer2)

    return Arrays.equals(buffer1.array(), buffer2.array())
}
