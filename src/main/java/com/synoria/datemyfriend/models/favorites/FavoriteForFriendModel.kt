/*
 * Holds one favorite, pairing a dater profile with a match profile.
 */
package com.synoria.datemyfriend.models.favorites

data class FavoriteForFriendModel (
    val id:String,
    val daterProfileId:String,
    val matchProfileId:String,
    val addedAt:String,
)
