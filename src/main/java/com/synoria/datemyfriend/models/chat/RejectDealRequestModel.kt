/*
 * Gson request body carrying only a chat id, under the JSON key "chatId".
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class RejectDealRequestModel(
    @SerializedName("chatId")
    val chatId: String
)
