/*
 * Gson-mapped response listing chat members, each kept as an untyped Any.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class NewChatMessageResponseModel(
    @SerializedName("chatMembers")
    val chatMembers: List<Any>
)
