/*
 * Display-ready chat message whose type decides how displayNameInitials is computed.
 */
package com.synoria.datemyfriend.models.chat

class ChatMessageViewModel(
    val firebaseId: String,
    val senderId: String,
    val senderDisplayName: String,
    val text: String,
    val type: ChatMessageType
) {

    val displayNameInitials: String get() {
        when(type) {
            ChatMessageType.NEW_USER, ChatMessageType.DEAL, ChatMessageType.DEAL_CANCELLED -> return "DMF"
            else -> Unit
        }

        // Joins the first character of each space-separated word without changing case. "Ana
        // maria" splits to Ana, an empty piece and maria, giving "Am"; an empty name gives an
        // empty string.
        var initials = ""
        senderDisplayName.split(" ").forEach {
            initials += if (it.isEmpty()) "" else it.first().toString()
        }

        return initials
    }
}
