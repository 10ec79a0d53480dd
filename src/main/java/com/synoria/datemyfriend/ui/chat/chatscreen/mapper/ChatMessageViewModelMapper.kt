/*
 * Converts a stored chat message into the view model that the chat displays, choosing its message
 * type from the message's flags and its sender.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen.mapper

import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageType
import com.synoria.datemyfriend.models.chat.ChatMessageViewModel

interface ChatMessageViewModelMapper {
    companion object {
        fun map(
            chatMessage: ChatMessage,
            isLoggedUser: Boolean
        ): ChatMessageViewModel {
            var type = ChatMessageType.EMPTY_MESSAGE
            // Flags are checked in the order deal, cancelled deal, new user, so a message with
            // both isDeal and isCancelledDeal set becomes DEAL; only null counts as unset, so a
            // flag holding false still selects its type.
            if (chatMessage.isDeal != null) {
                type = ChatMessageType.DEAL
            } else if (chatMessage.isCancelledDeal != null) {
                type = ChatMessageType.DEAL_CANCELLED
            } else if (chatMessage.isNewUserJoining != null) {
                type = ChatMessageType.NEW_USER
            } else if (isLoggedUser)
                type = ChatMessageType.OWN
            else
                type = ChatMessageType.DATEE_FRIEND

            return ChatMessageViewModel(
                chatMessage.firebaseId,
                chatMessage.senderUID,
                chatMessage.senderDisplayName,
                chatMessage.message,
                type
            )
        }
    }
}
