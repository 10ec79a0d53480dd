/*
 * Maps each badge category to its string value, and fromString maps those strings back to
 * categories.
 */
package com.synoria.datemyfriend.models.notifications

enum class BadgeType(val value: String) {
    FRIENDS("friendship"),
    FAVORITES("newFavorite"),
    CHATS("chat");

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, including an empty one,
         * yields null.
         */
        fun fromString(item: String): BadgeType? {
            return when (item) {
                "newFavorite" -> FAVORITES
                "friendship" -> FRIENDS
                "chat" -> CHATS
                else -> null
            }
        }
    }
}
