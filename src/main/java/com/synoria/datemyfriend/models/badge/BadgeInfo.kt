/*
 * Mutable counts for chats, friends and favorites, each starting at zero.
 */
package com.synoria.datemyfriend.models.badge

data class BadgeInfo(
    var chats: Int = 0,
    var friends: Int = 0,
    var favorites: Int = 0


)
