/*
 * Maps an account JSON object onto properties, each filled by Gson from its SerializedName key.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

/**
 * The first five properties are val and fixed after parsing. The rest are var, so holders may
 * reassign them.
 */
data class AccountModel(
    @SerializedName("realm")
    val realm: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("credentials")
    val credentials: String,
    @SerializedName("challenges")
    val challenges: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("emailVerified")
    var emailVerified: Boolean,
    @SerializedName("status")
    var status: String,
    @SerializedName("created")
    var created: String,
    @SerializedName("lastUpdated")
    var lastUpdated: String,
    @SerializedName("id")
    var id: String,
)
