/*
 * Holds the server's reply to a signup, mapping the extraUID and extraToken keys onto the two
 * firebase fields.
 */
package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

/**
 * Only info is declared nullable, and firebaseId is the only field that can be reassigned.
 */
data class SignupResponseModel(
    val id: String,
    val accountProfileId: String,
    val userName: String,
    val email: String,
    val token: String,
    val info: String?,
    @SerializedName("extraUID")
    var firebaseId: String,
    @SerializedName("extraToken")
    val firebaseToken: String = ""
)
