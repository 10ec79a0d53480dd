/*
 * Reads the JSON key "badge" into the Int property chatId, alongside the Boolean canEnter.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class UserChatModel(
    @SerializedName("badge")
    val chatId: Int,
    @SerializedName("canEnter")
    val canEnter: Boolean,
)
