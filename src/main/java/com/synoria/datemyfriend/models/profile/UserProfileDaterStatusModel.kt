/*
 * Holds a profile's dater status, with @SerializedName binding each property to its JSON key for
 * Gson.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class UserProfileDaterStatusModel(
    @SerializedName("accountProfileId")
    val accountProfileId: String,
    @SerializedName("status")
    val status: Boolean,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("updatedAt")
    val updatedAt: String,
    @SerializedName("id")
    val id: String
)
