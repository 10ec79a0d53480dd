/*
 * Gson reads the two nullable picture URLs from keys "thumbnail" and "w_1000".
 */
package com.synoria.datemyfriend.models.login

import com.google.gson.annotations.SerializedName

data class PictureUrl(
    @SerializedName("thumbnail")
    val profilePictureThumbnailURL: String?,
    @SerializedName("w_1000")
    val profilePictureW100URL: String?
)
