/*
 * Gson serialises this as a JSON object with keys chatId and message.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ChatMessageRequestModel(
    @field:SerializedName("chatId")
    val chatId: String,

    @field:SerializedName("message")
    val message: String
)
