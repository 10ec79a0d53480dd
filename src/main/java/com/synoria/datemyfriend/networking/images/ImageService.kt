/*
 * Contract for loading a bitmap from an image URL as an RxJava Maybe.
 */
package com.synoria.datemyfriend.networking.images

import android.content.Context
import android.graphics.Bitmap

import io.reactivex.Maybe

interface ImageService {
    fun getBitmapFromUrl(imageUrl: String, callerContext: Context): Maybe<Bitmap>
}
