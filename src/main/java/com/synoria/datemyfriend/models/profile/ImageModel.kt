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
        val bestResolutionOrThumbnailUrl: String
                get() = if (urls.w100.isNotEmpty()) urls.w100 else urls.thumbnail

        /**
         * Local entries of the gallery (the add button, a photo being uploaded) carry their path in w100.
         */
        constructor(id: String, editable: Boolean, imageUrlModel: ImageUrlModel, bestResolutionOrThumbnailUrl: String) :
                this(id, ImageUrlModel(imageUrlModel.thumbnail, bestResolutionOrThumbnailUrl), false, "")
}
