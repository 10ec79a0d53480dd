/*
 * Wraps a UserProfileModel that Gson reads from the JSON key "profile".
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class UserProfileUpdateResponseModel(@SerializedName("profile") val profile: UserProfileModel)
