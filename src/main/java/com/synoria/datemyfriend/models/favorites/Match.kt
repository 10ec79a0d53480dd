package com.synoria.datemyfriend.models.favorites

import com.google.gson.annotations.SerializedName

/**
 * The favourited match's profile as the favourites list carries it.
 */
data class Match(
    val id: String?,
    @SerializedName("firstname")
    val firstName: String?,
    @SerializedName("lastname")
    val lastName: String?,
    val bio: String?
)
