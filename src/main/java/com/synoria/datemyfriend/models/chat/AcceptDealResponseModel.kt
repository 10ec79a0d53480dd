/*
 * Response holding the accepted chat plus two string-keyed maps, members and their active flags.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class AcceptDealResponseModel(
    @SerializedName("chat")
    val chat: AcceptDealResponseChatModel,
    @SerializedName("members")
    val members: Map<String, String>,
    @SerializedName("activeMembers")
    val activeMembers: Map<String, Boolean>
)
