/*
 * Block record; with no @SerializedName, JSON keys must match property names.
 */
package com.synoria.datemyfriend.models.chat

data class BlockedUserResponseModel(
    val id: String,
    val userProfileId: String,
    val blockedProfileId: String,
    val createdAt: String
)
