/*
 * Bundles the nested models that make up one profile response, with Gson building each nested
 * object from its JSON key through its own model class.
 */
package com.synoria.datemyfriend.models.profile

import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.common.FriendshipModel
import com.synoria.datemyfriend.models.common.LocationModel
import com.synoria.datemyfriend.models.favorites.FavoriteModel
import com.google.gson.annotations.SerializedName

/**
 * The JSON key profile is read into userProfile. Every property is non-null in Kotlin, yet Gson
 * sets fields by reflection, so a key missing from the payload can still leave one null at
 * runtime.
 */
data class UserProfileResponseModel(
    @SerializedName("settings")
    val settings: UserProfileSettingsModel,
    @SerializedName("images")
    val images: UserProfileResponseImagesModel,
    @SerializedName("friendship")
    val friendship: FriendshipModel,
    @SerializedName("profile")
    val userProfile: UserProfileModel,
    @SerializedName("isActiveDater")
    val isActiveDater: Boolean,
    @SerializedName("favorite")
    val favorite: FavoriteModel,
    @SerializedName("orangePoints")
    val orangePoints: Float,
    @SerializedName("chat")
    val chat: FirebaseChatModel,
    @SerializedName("location")
    val location: LocationModel
)
