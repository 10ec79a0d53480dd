/*
 * Gson fills isDater from JSON key "status"; pendingSettings keeps its name.
 */
package com.synoria.datemyfriend.models.login

import com.google.gson.annotations.SerializedName

data class DaterStatus(
    @SerializedName("status")
    val isDater: Boolean,
    val pendingSettings: Boolean
)
