package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class ImageModel(
        @SerializedName("id")
        val id: String,
        @SerializedName("urls")
        val urls: ImageUrlModel,
        @SerializedName("isFeatured")
        val isFeatured: Boolean,
        @SerializedName("createdAt")
        val createdAt: String
) {
        /**
         * An empty w100 falls back to thumbnail, so the thumbnail may be empty too.
         */
        fun getBestResolutionOrThumbnailUrl(): String {
                return if (urls.w100.isNotEmpty()) urls.w100 else urls.thumbnail
        }
}
