/*
 * Immutable profile entry filled from JSON by Gson, carrying a match score, basic details and a
 * picture.
 */
package com.synoria.datemyfriend.models.field

import com.synoria.datemyfriend.models.favorites.ProfilePicture
import com.google.gson.annotations.SerializedName

/**
 * The JSON key points fills matchPercentage, while age and profilePicture read keys matching their
 * own names.
 */
data class FieldModel(
    @SerializedName("profileId") val matchAccountProfileId: String,
    @SerializedName("points") val matchPercentage: Float,
    @SerializedName("firstname") val firstName: String,
    val age: Integer,
    @SerializedName("bio") val biography: String,
    val profilePicture: ProfilePicture
    )
