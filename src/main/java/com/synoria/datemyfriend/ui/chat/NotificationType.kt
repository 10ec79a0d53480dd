/*
 * Maps notification type strings to enum constants; fromString needs an exact match with a
 * constant's value and returns null for any other string, including different letter case.
 */
package com.synoria.datemyfriend.ui.chat

enum class NotificationType(val value: String) {
    NEWMESSAGEMATCHCHAT("new_message_match_chat"),
    NEWMESSAGEWINGMANCHAT("new_message_wingman_chat"),
    NEWMESSAGEFRIENDCHAT("new_message_friend_chat");

    companion object {
        fun fromString(item: String): NotificationType? {
            return when (item) {
                NEWMESSAGEMATCHCHAT.value -> NEWMESSAGEMATCHCHAT
                NEWMESSAGEWINGMANCHAT.value -> NEWMESSAGEWINGMANCHAT
                NEWMESSAGEFRIENDCHAT.value -> NEWMESSAGEFRIENDCHAT
                else -> null
            }
        }
    }
}
