/*
 * Wraps the deleted user-device count, read from the key count.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

data class AccountDeletionUserDevicesCountModel(
    @SerializedName("count") val count: Integer
)
