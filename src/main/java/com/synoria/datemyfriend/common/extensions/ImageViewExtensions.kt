/*
 * Adds an ImageView extension that loads an image URL into the view with Glide, downsampling so
 * the decoded image is at least the view's size.
 */
package com.synoria.datemyfriend.common.extensions

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Loads an image from a url with Glide.
 */
fun ImageView.loadImageUsingGlide(profilePictureUrl: String, sizeMultiplier: Float) {
    // Glide first shows the same image at sizeMultiplier of full size, for example 0.1 for a
    // tenth.
    Glide.with(this).load(profilePictureUrl).thumbnail(sizeMultiplier)
            .apply(RequestOptions().downsample(DownsampleStrategy.AT_LEAST)).into(this)
}
