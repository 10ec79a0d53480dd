/*
 * Contract for a live message feed of one chat: start, stop, ask whether it is listening, and
 * register listeners.
 */
package com.synoria.datemyfriend.networking.chat.realtime

import com.synoria.datemyfriend.models.chat.ChatMessage

interface MessagesRealTimeController {
    fun startListeningForNewMessages()
    fun stopListeningForNewMessages()
    fun isListeningForNewMessages(): Boolean?
    fun addListener(changeListener: DatabaseChangeListener<ChatMessage>)
}
