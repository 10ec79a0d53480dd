/*
 * Holds one chat record that Gson maps from camelCase JSON keys. Each party's id, name and avatar
 * sit in paired dater and match fields.
 */
package com.synoria.datemyfriend.models.common

import com.google.gson.annotations.SerializedName

/**
 * The JSON key timestamp fills timeStamp as a Long, while status and type stay as free-form
 * strings.
 */
data class ChatModel (
    @SerializedName("createdBy")
    val createdBy: String,
    @SerializedName("daterAvatar")
    val daterAvatar: String,
    @SerializedName("daterId")
    val daterId: String,
    @SerializedName("daterName")
    val daterName: String,
    @SerializedName("daterUID")
    val daterUID: String,
    @SerializedName("matchAvatar")
    val matchAvatar: String,
    @SerializedName("matchId")
    val matchId: String,
    @SerializedName("matchName")
    val matchName: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("timestamp")
    val timeStamp: Long,
    @SerializedName("type")
    val type: String,
)
