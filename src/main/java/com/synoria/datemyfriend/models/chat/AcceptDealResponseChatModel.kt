/*
 * Chat record nested in AcceptDealResponseModel that pairs a dater and a match, giving each one's
 * ID, UID, name and avatar, along with who created the chat, a timestamp, a type and a status.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null Kotlin types, but Gson builds objects reflectively, so a missing JSON
 * key can still leave one null.
 */
data class AcceptDealResponseChatModel(
    @SerializedName("createdBy")
    val createdBy: String,
    @SerializedName("daterAvatar")
    val daterAvatar: String,
    @SerializedName("daterId")
    val daterId: String,
    @SerializedName("daterName")
    val daterName: String,
    @SerializedName("daterUID")
    val daterUID: String,
    @SerializedName("matchAvatar")
    val matchAvatar: String,
    @SerializedName("matchId")
    val matchId: String,
    @SerializedName("matchName")
    val matchName: String,
    @SerializedName("matchUID")
    val matchUID: String,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("type")
    val type: ChatType,
    @SerializedName("status")
    val status: ChatStatus
)
