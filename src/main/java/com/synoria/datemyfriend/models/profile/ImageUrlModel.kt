/*
 * Image URLs by size; w100 is filled from the JSON key "w_1000".
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class ImageUrlModel(
        @SerializedName("thumbnail")
        val thumbnail: String,
        @SerializedName("w_1000")
        val w100: String
)
