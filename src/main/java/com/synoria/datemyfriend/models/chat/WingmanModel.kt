/*
 * Holds one wingman entry that Gson decodes from JSON. Most keys are snake_case, but the picture
 * comes under the camelCase key profilePicture as a nested ProfilePictureModel.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

/**
 * The birthdate and acceptedAt values are kept as raw JSON strings and are not parsed here.
 */
data class WingmanModel(
    @SerializedName("account_id")
    val accountId: String,
    @SerializedName("friend_profile_id")
    val friendProfileId: String,
    @SerializedName("firstname")
    val firstname: String,
    @SerializedName("lastname")
    val lastname: String,
    @SerializedName("birthdate")
    val birthdate: String,
    @SerializedName("friendship_id")
    val friendshipId: String,
    @SerializedName("accepted_at")
    val acceptedAt: String,
    @SerializedName("dater_status")
    val daterStatus: Boolean,
    @SerializedName("profilePicture")
    val profilePicture: ProfilePictureModel
)
