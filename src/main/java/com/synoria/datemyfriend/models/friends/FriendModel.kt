/*
 * Friendship record read by Gson from snake_case keys, including accountd_id as written.
 */
package com.synoria.datemyfriend.models.friends

import com.google.gson.annotations.SerializedName

/**
 * Only daterStatus and acceptedAt can change after construction; acceptedAt stays raw text and
 * lastName alone may be null.
 */
data class FriendModel(
        @SerializedName("accountd_id") val ownAccountProfileId: Integer,
        @SerializedName("friend_profile_id") val friendAccountProfileId: String,
        @SerializedName("friendship_id") val friendshipId: String,
        @SerializedName("firstname") val firstName: String,
        @SerializedName("lastname") val lastName: String?,
        @SerializedName("dater_status") var daterStatus: Boolean,
        @SerializedName("accepted_at") var acceptedAt: String,
        val profilePicture: ProfilePicture
)
