/*
 * Holds two picture URL strings, read from the JSON keys "thumbnail" and "w_1000".
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ProfilePictureUrlModel(
    @SerializedName("thumbnail")
    val thumbnail: String,
    @SerializedName("w_1000")
    val w_1000: String,
)
