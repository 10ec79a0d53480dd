/*
 * Contract for reading the newest message, paging older messages and sending a new message, with
 * isPrivateChat choosing the public or private store in every call.
 */
package com.synoria.datemyfriend.networking.chat

import com.synoria.datemyfriend.models.chat.ChatMessage
import io.michaelrocks.optional.Optional
import io.reactivex.Maybe

interface MessageRepository {

    fun getLastMessage(chatId: String, isPrivateChat: Boolean): Maybe<Optional<ChatMessage>>

    /**
     * Callers may omit limit and get 30 messages; a null endAt means the page is not capped by a
     * key.
     */
    fun getMessagesForChat(chatId: String, limit: Int = 30, endAt: String?, isPrivateChat: Boolean): Maybe<List<ChatMessage>>

    /**
     * The completion listener is nullable, so a caller can send without hearing the write's
     * outcome.
     */
    fun sendNewMessage(
            chatId: String,
            senderUid: String,
            senderDisplayName: String,
            message: String,
            isPrivateChat: Boolean,
            privateUserUID: String?,
            addValueCompletionListener: AddValueCompletionListener?
    )

}
