package com.synoria.datemyfriend.models.login

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from the property names (id, extraUID, extraToken, firstname, lastname,
 * birthdate); daterStatus may be null, and picture is null while there is no profile picture.
 */
data class Profile(
    val accountId: String,
    @SerializedName("id")
    val accountProfileId: String,
    @SerializedName("extraUID")
    val firebaseUID: String,
    @SerializedName("extraToken")
    val firebaseToken: String,
    @SerializedName("firstname")
    val userFirstName: String,
    @SerializedName("lastname")
    val userLastName: String,
    @SerializedName("birthdate")
    val userBirthdate: String,
    val daterStatus: DaterStatus?,
    val picture: ProfilePicture?
)
