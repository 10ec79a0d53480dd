/*
 * Gson maps the JSON keys daterProfileId, matchProfileId and addedBy onto the renamed fields, and
 * nests the match and the picture objects.
 */
package com.synoria.datemyfriend.models.favorites

import com.google.gson.annotations.SerializedName

data class FavoriteModel(
    val id : String,
    @SerializedName("daterProfileId")
    val ownAccountProfileId: Integer,
    @SerializedName("matchProfileId")
    val matchAccountProfileId: String,
    @SerializedName("addedBy")
    val addedByAccountProfileId: Integer,
    val addedAt : String,
    val match: Match,
    val profilePicture: ProfilePicture,
    var votes : Int,
    var hasVoted : Boolean
)
