/*
 * Gson model of a gallery photo; the JSON isFeatured flag is read into isProfile.
 */
package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

data class GalleryPhotoModel(
        @SerializedName("isFeatured")
        val isProfile: Boolean,
        val id: String,
        val urls: Url
)
