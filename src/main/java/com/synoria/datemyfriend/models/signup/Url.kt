/*
 * Holds a photo's thumbnail and full-size URLs, read by Gson from the keys thumbnail and w_1000.
 */
package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

data class Url(
    @SerializedName("thumbnail")
    val photoThumbnailURL: String,
    @SerializedName("w_1000")
    val photoFullSizeURL: String
)
