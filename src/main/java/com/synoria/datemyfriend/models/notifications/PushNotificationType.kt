/*
 * Lists push notification kinds; each carries a fixed string value, which repeats its constant
 * name.
 */
package com.synoria.datemyfriend.models.notifications

enum class PushNotificationType(val value: String) {
    FRIEND_REQUEST("FRIEND_REQUEST"),
    ACCEPTED_FRIEND_REQUEST("ACCEPTED_FRIEND_REQUEST"),
    NEW_FAVORITE("NEW_FAVORITE"),
    ADDED_AS_FAVORITE("ADDED_AS_FAVORITE"),
    GROUP_CHAT_STARTED("GROUP_CHAT_STARTED"),
    DATERS_CHAT_STARTED("DATERS_CHAT_STARTED"),
    NEW_CHAT_MESSAGE("NEW_CHAT_MESSAGE"),
    IDLE_DATER_CHAT("IDLE_DATER_CHAT"),
    IDLE_DEAL_WINGMEN_CHAT("IDLE_DEAL_WINGMEN_CHAT"),
    /**
     * UNKNOWN is the one exception, since its value differs from its name.
     */
    UNKNOWN("");
}
