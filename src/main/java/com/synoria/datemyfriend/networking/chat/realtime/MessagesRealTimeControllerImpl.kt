/*
 * Streams one chat's messages from Firebase Realtime Database to registered listeners, as a window
 * of at most limit messages ordered by key. The query is built when listening starts, reading from
 * the private or group message node depending on isPrivateChat. Each child added is mapped,
 * stamped with this chat's id and passed to every listener. A flag records whether the feed is
 * attached. Stopping detaches the query listener, clears the listeners and resets the flag.
 */
package com.synoria.datemyfriend.networking.chat.realtime

import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageMapper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query

/**
 * endAtKey caps the window at that key, or null to take the newest messages; limit is the most
 * messages the window holds.
 */
class MessagesRealTimeControllerImpl(val firebaseDatabase: FirebaseDatabase, val chatId: String, val endAtKey: String?, val limit: Int, val isPrivateChat: Boolean):
    MessagesRealTimeController {

    private val listeners = mutableListOf<DatabaseChangeListener<ChatMessage>>()
    lateinit var messagesQuery: Query
    private var messagesListener: ChildEventListener? = null
    /**
     * Set true once the listener is attached and false on stop; it does not track the connection
     * state.
     */
    private var listeningForNewMessages = false

    private fun notifyMessageAdded(chatMessage: ChatMessage) {
        for (listener in listeners) {
            listener?.onItemAdded(chatMessage)
        }
    }

    override fun addListener(changeListener: DatabaseChangeListener<ChatMessage>) {
        listeners.add(changeListener)
    }

    private fun clearListeners() {
        listeners.clear()
    }

    override fun isListeningForNewMessages(): Boolean? {
        return this.listeningForNewMessages
    }


    override fun startListeningForNewMessages() {

        // Keys are ordered and limitToLast keeps the highest ones; with limit 20 and endAtKey "k",
        // up to 20 messages with keys up to and including "k" are delivered.
        messagesQuery =
            if (endAtKey != null) {
                firebaseDatabase.reference
                    .child(if(isPrivateChat)Constants.FIREBASE_REF_PRIVATE_CHAT_MESSAGES else Constants.FIREBASE_REF_CHAT_MESSAGES)
                    .child(chatId)
                    .orderByKey()
                    .endAt(endAtKey)
                    .limitToLast(limit)
            } else {
                firebaseDatabase.reference
                    .child(if(isPrivateChat)Constants.FIREBASE_REF_PRIVATE_CHAT_MESSAGES else Constants.FIREBASE_REF_CHAT_MESSAGES)
                    .child(chatId)
                    .orderByKey()
                    .limitToLast(limit)
            }

        messagesListener = messagesQuery.addChildEventListener(object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val chatMessage = ChatMessageMapper.mapSingle(snapshot)
                // The mapper receives only the snapshot, so the chat id is set here before
                // listeners see the message.
                chatMessage.chatId = chatId
                notifyMessageAdded(chatMessage)
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}

        })

        // Set right after attaching, before any message has necessarily arrived.
        listeningForNewMessages = true
    }

    /**
     * Clears listeners, detaches from Firebase, drops the handle and marks the feed as stopped.
     */
    override fun stopListeningForNewMessages() { clearListeners(); messagesListener?.let { messagesQuery.removeEventListener(it) }; messagesListener = null; listeningForNewMessages = false }
}
