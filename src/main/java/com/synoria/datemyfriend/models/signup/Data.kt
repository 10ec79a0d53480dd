/*
 * Maps the JSON keys is_silhouette and url onto a picture flag and URL string.
 */
package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

data class Data(@SerializedName("is_silhouette") val isProfilePictureSilhouette: Boolean, @SerializedName("url") val profilePictureURL: String)
