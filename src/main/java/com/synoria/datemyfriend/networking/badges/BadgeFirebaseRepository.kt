package com.synoria.datemyfriend.networking.badges

import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Repository for reading and writing badge data to and from the Firebase Realtime Database.
 *
 * @property firebaseDatabase Database reference from [FirebaseDatabase]
 */
class BadgeFirebaseRepository (val firebaseDatabase: FirebaseDatabase) :
    BadgeRepository {

    /**
     * Resets the badge value for a specified chat.
     *
     * @param userUID Account ID of the user
     * @param chatId ID of the chat
     * @param onComplete Gets called when the badge is reset
     */
    override fun resetChatBadge(
        userUID: String,
        chatId: String,
        onComplete: (error: String?, success: Boolean) -> Unit
    ) {
        // updateChildren writes only the badge key, so the chat's other fields are kept.
        firebaseDatabase.reference
            .child(Constants.FIREBASE_REF_USERS)
            .child(userUID)
            .child(Constants.FIREBASE_REF_USER_CHATS)
            .child(chatId)
            .updateChildren(
                hashMapOf(
                    "badge" to 0
                )
            ) { error, _ -> onChatBadgeReset(onComplete, error) }
    }

    /**
     * Resets the badge value for a specified chat.
     *
     * @param userUID Account ID of the user
     * @param privateUserUID Account ID of the private chat opponent
     * @param onComplete Gets called when the badge is reset
     */
    override fun resetPrivateChatBadge(
        userUID: String,
        privateUserUID: String,
        onComplete: (error: String?, success: Boolean) -> Unit
    ){
        // Private chats are stored under their own root, keyed by this user and then the opponent;
        // only the badge key is written.
        firebaseDatabase.reference
            .child(Constants.FIREBASE_REF_PRIVATE_USER_CHATS)
            .child(userUID)
            .child(privateUserUID)
            .updateChildren(
                hashMapOf(
                    "badge" to 0
                )
            ) { error, _ ->  onPrivateChatBadgeReset(onComplete, error) }
    }

    /**
     * Fetches badge values for navigation bar items
     *
     * @param userUID ID of the user
     * @param onComplete Gets called with the fetched badge values
     * @param onError Gets called when there is an error
     * @return [ValueEventListener] for the fetch operation
     */
    override fun startListeningForBadges(
        userUID: String,
        onComplete: (data: Map<BadgeType, Long>) -> Unit,
        onError: (error: String) -> Unit
    ): ValueEventListener {
        // The same object is returned so the caller can hand it to stopListeningForBadges.
        val listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // A DatabaseError without details throws here instead of calling onError.
                onError(error.details!!)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A new map is built on every change, so onComplete always gets this user's full
                // badge set, or an empty map when the node has no children.
                val completionData = hashMapOf<BadgeType, Long>()
                // Each child key must resolve through BadgeType.fromString and each value must be
                // a whole number, which the database delivers as Long; any other child throws
                // before onComplete runs.
                dataSnapshot.children?.forEach { child: DataSnapshot ->
                    completionData[ child.key?.let { BadgeType.fromString(it) }!! ] = child.value as Long
                }
                onComplete(completionData)
            }
        }
        // The listener fires once with the current value and then on every change under this
        // user's badges, until the returned instance is removed.
        firebaseDatabase.reference
            .child(Constants.FIREBASE_REF_BADGES)
            .child(userUID)
            .addValueEventListener(listener)
        return listener
    }

    /**
     * Stops badge value fetching.
     *
     * @param userUID ID of the user
     * @param listener [ValueEventListener] object created for listening
     */
    override fun stopListeningForBadges(
        userUID: String, listener: ValueEventListener
    ) {
        // Removal only takes effect on the same path and the same listener instance used in
        // startListeningForBadges.
        firebaseDatabase.reference
            .child(Constants.FIREBASE_REF_BADGES)
            .child(userUID)
            .removeEventListener(listener)
    }

    /**
     * Sets the given [BadgeType] value in Firebase.
     *
     * @param userUID Account ID of the user
     * @param type [BadgeType] to be updated
     * @param newValue Value to be saved in Firebase
     * @param onComplete Gets called when the badge is set
     */
    override fun updateNavigationBarBadgeValue(userUID: String,
                                               type: BadgeType,
                                               newValue: Int,
                                               onComplete: (String?, Boolean) -> Unit) {
        // Only the key for this badge type is written; other badge counters under the user are
        // kept.
        firebaseDatabase.reference
            .child(Constants.FIREBASE_REF_BADGES)
            .child(userUID)
            .updateChildren(
                hashMapOf(
                    type.value to newValue
                )
            ) { error: DatabaseError?, _: DatabaseReference ->
                onNavigationBadgeUpdate(onComplete, error)
            }
    }

    /**
     * All three handlers report a failure as (error details, false) and a success as (null, true).
     */
    companion object {

        /**
         * Gets called by the completion listener when the attempt of updating a navigation bar badge completes.
         * @param error Error details if the operation is not successful
         */
        private fun onNavigationBadgeUpdate(onComplete: (String?, Boolean) -> Unit,
                                            error: DatabaseError?) {
            if (error != null) {
                onComplete(error.details, false)
            }
            else {
                onComplete(null, true)
            }
        }

        /**
         * Gets called by the completion listener when the attempt of resetting a badge completes.
         * @param error Error details if the operation is not successful
         */
        private fun onChatBadgeReset(onComplete: (String?, Boolean) -> Unit,
                             error: DatabaseError?) {
            if (error != null) {
                onComplete(error.details, false)
            }
            else {
                onComplete(null, true)
            }
        }

        /**
         * Gets called by the completion listener when the attempt of resetting a badge completes.
         * @param error Error details if the operation is not successful
         */
        private fun onPrivateChatBadgeReset(onComplete: (String?, Boolean) -> Unit,
                                     error: DatabaseError?) {
            if (error != null) {
                onComplete(error.details, false)
            }
            else {
                onComplete(null, true)
            }
        }
    }

}
