/*
 * Gson request body carrying one chat ID under the JSON key "chatId".
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class AcceptDealRequestModel(
    @SerializedName("chatId")
    val chatId: String
)
