/*
 * Friend record with four string properties, each reassignable after construction.
 */
package com.synoria.datemyfriend.models.friends

data class FacebookFriendModel (
        var accountProfileId: String,
        var facebookId: String,
        var name: String,
        var imageUrl: String
)
