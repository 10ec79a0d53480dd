/*
 * Gson response wrapper that reads the JSON key "chat" into a ChatModel.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class StartChatResponseModel(
    @SerializedName("chat")
    val chat: ChatModel
)
