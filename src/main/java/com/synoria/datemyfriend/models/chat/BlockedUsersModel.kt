/*
 * Gson model that reads the "blocked_users" JSON object as a string-to-boolean map.
 */
package com.synoria.datemyfriend.models.chat

import com.google.gson.annotations.SerializedName

data class BlockedUsersModel(
    @SerializedName("blocked_users") val blockedUsers: Map<String,Boolean>
)
