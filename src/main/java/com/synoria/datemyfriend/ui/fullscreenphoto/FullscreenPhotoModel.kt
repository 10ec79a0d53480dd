/*
 * Parcelize generates the Parcelable code, so the activity can receive this through intent extras.
 */
package com.synoria.datemyfriend.ui.fullscreenphoto

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FullscreenPhotoModel(
    val thumbnails: List<FullscreenThumbnailModel>,
    val selectedPhotoUrl: String
) : Parcelable
