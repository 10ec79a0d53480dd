/*
 * Holds the JSON body returned after an account deletion, parsed with Gson. Each top-level key
 * holds its own small model that reports how many records of one kind were deleted.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName strings, not the Kotlin names or their order, bind each property to its JSON
 * key. Renaming a property is harmless, but changing a string breaks parsing of that section.
 */
data class AccountDeletionResponseModel(
    @SerializedName("account")                    val account: AccountDeletionAccountCountModel,
    @SerializedName("profile")                    val profile: AccountDeletionProfileCountModel,
    @SerializedName("daterSettings")              val daterSettings: AccountDeletionDaterSettingsCountModel,
    @SerializedName("daterStatus")                val daterStatus: AccountDeletionDaterStatusCountModel,
    @SerializedName("images")                     val images: AccountDeletionImagesCountModel,
    @SerializedName("friendships")                val friendships: AccountDeletionFriendshipsCountModel,
    @SerializedName("favorites")                  val favorites: AccountDeletionFavoritesCountModel,
    @SerializedName("userDevices")                val userDevices: AccountDeletionUserDevicesCountModel,
    @SerializedName("disabledNotificationTypes")  val disabledNotificationTypes: AccountDeletionDisabledNotificationTypesCountModel,
    @SerializedName("hiddenMatches")              val hiddenMatches: AccountDeletionHiddenMatchesCountModel,
    @SerializedName("flagged")                    val flagged: AccountDeletionFlaggedCountModel,
    @SerializedName("blocked")                    val blocked: AccountDeletionBlockedCountModel,
)
