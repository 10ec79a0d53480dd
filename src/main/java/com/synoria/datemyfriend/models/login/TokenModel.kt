/*
 * Gson maps keys id, ttl and created onto token, expiresIn and createdAt; profile nests the
 * account's Profile.
 */
package com.synoria.datemyfriend.models.login

import com.google.gson.annotations.SerializedName

data class TokenModel(
    @SerializedName("id")
    val token: String,
    @SerializedName("ttl")
    val expiresIn: Int,
    @SerializedName("created")
    val createdAt: String,
    @SerializedName("userId")
    val userId: Int,
    val profile: Profile
)
