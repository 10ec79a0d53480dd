/*
 * Gson reads the chat id from key chat and the ChatActorModel list from actors.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ChatModel(
    @field:SerializedName("chat")
    val chatId: String,

    @field:SerializedName("actors")
    val actors: List<ChatActorModel>
)
