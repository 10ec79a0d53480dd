/*
 * Carries one user's profile data for Gson, including the nested account and dater-status objects,
 * each mapped into its own model class.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class UserProfileModel(
    @SerializedName("account_id")
    val accountId: String,
    @SerializedName("firstname")
    val firstName: String,
    @SerializedName("lastname")
    val lastName: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("zipcode")
    val zipcode: String,
    @SerializedName("birthdate")
    val birthDate: String,
    @SerializedName("bio")
    val bio: String,
    @SerializedName("extraUID")
    val extraUid: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("account")
    val account: AccountModel,
    @SerializedName("daterStatus")
    val daterStatus: UserProfileDaterStatusModel
)
