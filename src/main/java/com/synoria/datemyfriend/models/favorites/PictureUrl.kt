/*
 * Gson reads the JSON key w_1000 into a nullable URL.
 */
package com.synoria.datemyfriend.models.favorites

import com.google.gson.annotations.SerializedName

data class PictureUrl (
    @SerializedName("w_1000")
    val profilePictureThumbnailURL : String?
)
