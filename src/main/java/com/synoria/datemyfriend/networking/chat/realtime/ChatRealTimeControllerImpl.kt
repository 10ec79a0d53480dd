/*
 * Watches one chat's member list in Firebase Realtime Database and forwards each added member to
 * registered listeners. A caller registers listeners with addListener and then calls
 * startListeningForNewChatMembers, which attaches a child listener to the chat's node. Each
 * arriving child is mapped into a ChatMemberModel and passed to every listener.
 * stopListeningForNewChatMembers detaches the Firebase listener and empties the listener list, so
 * listeners must be added again after a restart.
 */
package com.synoria.datemyfriend.networking.chat.realtime

import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.ChatMemberMapper
import com.synoria.datemyfriend.models.chat.ChatMemberModel
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query

class ChatRealTimeControllerImpl(val firebaseDatabase: FirebaseDatabase, val chatId: String): ChatRealTimeController {

    private val listeners = mutableListOf<DatabaseChangeListener<ChatMemberModel>>()
    /**
     * Assigned only in startListeningForNewChatMembers; stop touches it only when membersListener
     * is non-null, so stopping before starting does not read it uninitialised.
     */
    lateinit var membersQuery: Query
    /**
     * Kept so the same ChildEventListener instance can later be passed to removeEventListener.
     */
    private var membersListener: ChildEventListener? = null

    private fun notifyItemAdded(chatMember: ChatMemberModel) {
        for (listener in listeners) {
            listener?.onItemAdded(chatMember)
        }
    }

    override fun addListener(changeListener: DatabaseChangeListener<ChatMemberModel>) {
        listeners.add(changeListener)
    }

    private fun clearListeners() {
        listeners.clear()
    }

    /**
     * Existing children are reported through onChildAdded when the listener attaches, followed by
     * later additions.
     */
    override fun startListeningForNewChatMembers() {
        membersQuery = firebaseDatabase.reference.child(Constants.FIREBASE_REF_CHAT_MEMBERS).child(chatId)
        // The chat id is split on hyphens, so "u1-u2" gives ["u1", "u2"]; the parts go to the
        // mapper with every snapshot.
        val usersKeys = this.chatId.split("-")
        membersListener = membersQuery.addChildEventListener(object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val chatMember = ChatMemberMapper.mapSingle(usersKeys, snapshot)
                // Snapshots the mapper turns into null are dropped, and listeners are not called
                // for them.
                chatMember?.let { notifyItemAdded(it) }
            }

            // Changes, removals, moves and cancellation are ignored; only additions reach
            // listeners.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}

        })
    }

    /**
     * Clears listeners first, then detaches from Firebase and resets the handle so a second stop
     * does nothing more.
     */
    override fun stopListeningForNewChatMembers() { clearListeners(); membersListener?.let { membersQuery.removeEventListener(it) }; membersListener = null }
}
