package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

/**
 * A signed upload URL. The image file is posted to it as multipart, and the reply carries the
 * public_id that is then registered with the API.
 */
data class SignedUrlModel(
    @SerializedName("url")
    val url: String
)
