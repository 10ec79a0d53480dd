/*
 * Eleven one-field Gson models, each reading the "count" key of its own JSON object. They differ
 * only in type name, so the one Gson fills depends on the declared type of the field that holds
 * it, not on the JSON. The field is the boxed java.lang.Integer rather than Kotlin's Int. As data
 * classes, two models of the same type are equal when their counts are equal.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

/*
 * The per-table counts of AccountDeletionResponseModel. Each is read like
 * AccountDeletionUserDevicesCountModel: a boxed Integer, null when "count" is missing.
 */

data class AccountDeletionAccountCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionProfileCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionDaterSettingsCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionDaterStatusCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionImagesCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionFriendshipsCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionFavoritesCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionDisabledNotificationTypesCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionHiddenMatchesCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionFlaggedCountModel(@SerializedName("count") val count: Integer)

data class AccountDeletionBlockedCountModel(@SerializedName("count") val count: Integer)
