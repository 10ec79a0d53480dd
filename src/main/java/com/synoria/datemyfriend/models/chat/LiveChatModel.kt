/*
 * Holds one live chat message mapped by Gson from JSON: a chat id, a Long timestamp, a clan and
 * the message text.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class LiveChatModel(
    @SerializedName("chatId")
    val chatId: String,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("clan")
    val clan: String,
    @SerializedName("message")
    val message: String
)
