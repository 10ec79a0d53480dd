/*
 * Contract for a live feed of one chat's members, delivered to registered change listeners.
 */
package com.synoria.datemyfriend.networking.chat.realtime

import com.synoria.datemyfriend.models.chat.ChatMemberModel

interface ChatRealTimeController {
    fun startListeningForNewChatMembers()
    fun stopListeningForNewChatMembers()
    fun addListener(changeListener: DatabaseChangeListener<ChatMemberModel>)
}
