/*
 * Gson request body that holds a chat id and an "isPrivate" flag.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class ChatDeletionRequestModel(
    @SerializedName("chatId") val chatId: String,
    @SerializedName("isPrivate") val `private`: Boolean
)
