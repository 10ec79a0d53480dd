/*
 * Gson request body pairing two profile ids, sent under the keys "daterProfileId" and
 * "matchProfileId".
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class StartChatRequestModel(
    @SerializedName("daterProfileId")
    val daterProfileId: String,
    @SerializedName("matchProfileId")
    val matchProfileId: String
)
