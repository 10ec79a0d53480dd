/*
 * Friend entry with match and favorite flags; only lastName is nullable.
 */
package com.synoria.datemyfriend.models.friends

import com.google.gson.annotations.SerializedName

/**
 * Gson fills firstName and lastName from the keys firstname and lastname.
 */
data class FavoritableFriendModel(
        val accountProfileId: String,
        @SerializedName("firstname") val firstName: String,
        @SerializedName("lastname") val lastName: String?,
        val friendshipId: String,
        val isMatch: Boolean,
        val isFavorite: Boolean,
        val profilePicture: ProfilePicture
)
