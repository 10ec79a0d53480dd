/*
 * Type carried by a ChatMessageViewModel; NEW_USER, DEAL and DEAL_CANCELLED get fixed initials.
 */
package com.synoria.datemyfriend.models.chat

enum class ChatMessageType {
    DEAL, DEAL_CANCELLED, NEW_USER, DATER_FRIEND, DATEE_FRIEND, MATCH, DATER,
    OWN,EMPTY_MESSAGE, FRIEND
}
