package com.synoria.datemyfriend.ui.fullscreenphoto

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 *
 * Wrapper for images opened in fullscreen gallery, representing both the thumbnail url and their fullscreen counterpart
 * */
@Parcelize
data class FullscreenThumbnailModel (
    val thumbnailUrl: String,
    val fullscreenUrl: String
) : Parcelable
