/*
 * Converts Firebase snapshots into ChatMessage objects, copying each snapshot key into firebaseId.
 * mapList applies mapSingle to every child in snapshot order.
 */
package com.synoria.datemyfriend.models.chat

import com.google.firebase.database.DataSnapshot

class ChatMessageMapper {
    companion object{
        fun mapList(snapshot: DataSnapshot) : MutableList<ChatMessage> {
            val messagesList = mutableListOf<ChatMessage>()

            snapshot.children?.forEach {
                messagesList.add(mapSingle(it))
            }

            return messagesList

        }

        fun mapSingle(snapshot: DataSnapshot) : ChatMessage {
            // Throws NullPointerException when the snapshot holds no value or has no key.
            val chatMessage = snapshot.getValue(ChatMessage::class.java)!!.apply {
                firebaseId = snapshot.key!!
            }

            return chatMessage
        }
    }
}
