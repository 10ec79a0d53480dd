/*
 * Realtime Database implementation of MessageRepository. Messages live under one of two roots
 * chosen by isPrivateChat, then under the chat id, and are read in key order, so push keys keep
 * them chronological. The two read methods run a single value event and turn the snapshot into
 * ChatMessage objects through ChatMessageMapper. sendNewMessage can first set status flags on
 * private-chat nodes, then pushes the message and reports the write through the optional listener.
 */
package com.synoria.datemyfriend.networking.chat.firebase

import com.bixlabs.bkotlin.isNotBlankOrEmpty
import com.synoria.datemyfriend.common.utils.Constants.Companion.CHAT_STATUS_ENABLED
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_CHAT_MESSAGES
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_PRIVATE_CHATS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_PRIVATE_CHAT_MESSAGES
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_PRIVATE_USER_CHATS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_STATUS
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageMapper
import com.synoria.datemyfriend.networking.chat.AddValueCompletionListener
import com.synoria.datemyfriend.networking.chat.MessageRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import durdinapps.rxfirebase2.RxFirebaseDatabase
import io.michaelrocks.optional.Optional
import io.reactivex.Maybe
import java.util.Date

class MessageFirebaseRepository(val firebaseDatabase: FirebaseDatabase) : MessageRepository {

    /**
     * Key order matches creation order because push keys are time-based, so limitToLast picks the
     * newest messages.
     */
    private fun chatMessagesQuery(chatId: String, isPrivateChat :Boolean): Query? {
        return firebaseDatabase.reference
                .child(if (isPrivateChat) FIREBASE_REF_PRIVATE_CHAT_MESSAGES else FIREBASE_REF_CHAT_MESSAGES)
                .child(chatId)
                .orderByKey()
    }

    /**
     * Only the last key is read, via limitToLast(1), and the Maybe always succeeds: a cancelled
     * read yields Optional.None, and an empty chat yields a placeholder message.
     */
    override fun getLastMessage(chatId: String, isPrivateChat: Boolean): Maybe<Optional<ChatMessage>> {
        val query = if (isPrivateChat) firebaseDatabase.reference.child(FIREBASE_REF_PRIVATE_CHAT_MESSAGES).child(chatId).orderByKey().limitToLast(1)
                else firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).orderByKey().limitToLast(1)

        return Maybe.create { emitter ->
            query.addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onCancelled(error : DatabaseError) {
                    // Cancellation is turned into None instead of an error, so subscribers never
                    // receive onError from this read.
                    emitter.onSuccess(Optional.None)
                }
                override fun onDataChange(snapshot : DataSnapshot) {
                    val list = ChatMessageMapper.mapList(snapshot)
                    if (list.size == 1) {
                        // The chat id is set from the argument before the message is emitted.
                        list[0].chatId = chatId
                        emitter.onSuccess(Optional.Some(list[0]))

                    } else {
                        // Any other list size, such as 0 for a chat with no messages, gives a
                        // prompt message whose Long.MIN_VALUE timestamp sorts below every real
                        // one.
                        val chatMessage = ChatMessage().apply {
                            message = "Start chatting now!!"
                            timestamp = Long.MIN_VALUE
                        }
                            emitter.onSuccess(Optional.Some(chatMessage))
                    }
                }
            })
        }
    }

    /**
     * Without endAt the newest limit messages are read; with endAt, keys up to and including endAt
     * are read, and the last limit of them are kept. Example: limit 30 and endAt set to the oldest
     * loaded key return that message again plus up to 29 older ones.
     */
    override fun getMessagesForChat(chatId: String, limit: Int, endAt: String?, isPrivateChat: Boolean): Maybe<List<ChatMessage>> {
        var query: Query? = null
        if (endAt == null) {
            query = chatMessagesQuery(chatId,isPrivateChat)?.limitToLast(limit)
        } else {
            query = chatMessagesQuery(chatId,isPrivateChat)?.endAt(endAt)?.limitToLast(limit)
        }

        // chatMessagesQuery always builds a query, so the non-null assertion holds for both
        // branches.
        return RxFirebaseDatabase.observeSingleValueEvent(query!!) { snapshot ->
            ChatMessageMapper.mapList(snapshot)
        }
    }

    override fun sendNewMessage(chatId: String, senderUid: String, senderDisplayName: String, message: String, isPrivateChat: Boolean, privateUserUid: String?, addValueCompletionListener: AddValueCompletionListener?) {
        // The timestamp is the current time in milliseconds.
        val model = ChatMessage(message, senderUid, senderDisplayName, Date().time)
        // Only when a non-blank privateUserUid is given, the status is set to enabled for both
        // directions of the user pair and on the private chat node; these three writes have no
        // completion listener.
        if (privateUserUid?.isNotBlankOrEmpty() == true) {
            firebaseDatabase.reference
                    .child(FIREBASE_REF_PRIVATE_USER_CHATS)
                    .child(senderUid)
                    .child(privateUserUid)
                    .child(FIREBASE_REF_STATUS)
                    .setValue(CHAT_STATUS_ENABLED)
            firebaseDatabase.reference
                    .child(FIREBASE_REF_PRIVATE_USER_CHATS)
                    .child(privateUserUid)
                    .child(senderUid)
                    .child(FIREBASE_REF_STATUS)
                    .setValue(CHAT_STATUS_ENABLED)

            firebaseDatabase.reference
                    .child(FIREBASE_REF_PRIVATE_CHATS)
                    .child(chatId)
                    .child(FIREBASE_REF_STATUS)
                    .setValue(CHAT_STATUS_ENABLED)
        }
        // push() creates a child with a new unique key; private chats store an explicit field map,
        // while other chats store the ChatMessage model.
        firebaseDatabase.reference
                .child(if (isPrivateChat) FIREBASE_REF_PRIVATE_CHAT_MESSAGES else FIREBASE_REF_CHAT_MESSAGES)
                .child(chatId)
                .push()
                .setValue(if (isPrivateChat) hashMapOf<String, Any>("message" to message, "senderUID" to senderUid, "senderDisplayName" to senderDisplayName, "timestamp" to Date().time)
                else model, DatabaseReference.CompletionListener { error, databaseReference ->
                    if (error == null) {
                        // Success or the error details are reported once the write finishes; with
                        // a null listener the outcome is dropped.
                        addValueCompletionListener?.apply {
                            onAddValueSuccess()
                        }
                    } else {
                        addValueCompletionListener?.apply {
                            onAddValueError(error.details)
                        }
                    }
                })

    }
}
