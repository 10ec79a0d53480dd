/*
 * Gson model for one JSON object whose keys map onto these fields; "blocking" nests a
 * BlockedUsersModel, and "live_chat" and "user_chats" map string keys to LiveChatModel and
 * UserChatModel values.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ChatActorModel(
    @SerializedName("chats") val chats: Map<String,Boolean>,
    @SerializedName("blocking") val blocking: BlockedUsersModel,
    @SerializedName("timestamp") val timestamp: Double,
    @SerializedName("username") val username: String,
    @SerializedName("profileId") val profileId: String,
    @SerializedName("uid") val uid: String,
    @SerializedName("live_chat") val liveChat: Map<String,LiveChatModel>,
    @SerializedName("user_chats")val userChats: Map<String,UserChatModel>
)
