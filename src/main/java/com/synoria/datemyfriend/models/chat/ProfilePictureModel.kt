/*
 * Gson wrapper that reads a profile picture's URLs from the JSON key "urls".
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ProfilePictureModel(
    @SerializedName("urls")
    val urls: ProfilePictureUrlModel
)
