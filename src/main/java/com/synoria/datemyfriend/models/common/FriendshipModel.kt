/*
 * Holds a friendship link between two profiles, which Gson decodes from JSON.
 */
package com.synoria.datemyfriend.models.common

import com.google.gson.annotations.SerializedName

/**
 * Since isAccepted has no annotation, Gson reads it under its own field name.
 */
data class FriendshipModel (
    @SerializedName("userProfileId")
    val userAccountProfileId: String,
    @SerializedName("friendProfileId")
    val friendAccountProfileId: String,
    @SerializedName("startedBy")
    val startedByWhom: Integer,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("id")
    val id: String,
    val isAccepted: Boolean
)
