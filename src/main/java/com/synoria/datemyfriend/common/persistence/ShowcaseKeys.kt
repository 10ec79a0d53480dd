/*
 * Keys for per-screen showcase flags; after logout clears preferences, HAS_BEEN_ONBOARDING is
 * written back as true and the others are not restored.
 */
package com.synoria.datemyfriend.common.persistence

enum class ShowcaseKeys(val value: String) {
    HAS_SWIPPED("firstSwipe"),
    HAS_BEEN_FIELD("firstField"),
    HAS_BEEN_FRIENDS("firstFriends"),
    HAS_BEEN_FRIENDS_NO_DATA("firstFriendsNoFriends"),
    HAS_BEEN_FAVS("firstFavs"),
    HAS_BEEN_FAVS_NO_DATA("firstFavsNoData"),
    HAS_BEEN_CHAT("firstChat"),
    HAS_BEEN_CHAT_NO_DATA("firstChatNoData"),
    HAS_BEEN_PROFILE("firstProfile"),
    HAS_BEEN_ONBOARDING("firstOnboarding");
}
