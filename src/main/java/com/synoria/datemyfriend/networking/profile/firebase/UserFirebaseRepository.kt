/*
 * Implements UserRepository on Firebase Realtime Database through RxFirebase single-value reads.
 * Each method reads once from a path under the users node keyed by the user's UID. A companion
 * parser then turns the returned snapshot into the result type. No state is held beyond the
 * injected database.
 */
package com.synoria.datemyfriend.networking.profile.firebase

import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.ChatInfoUserModel
import com.synoria.datemyfriend.networking.profile.UserRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

import durdinapps.rxfirebase2.RxFirebaseDatabase

import io.reactivex.Maybe

class UserFirebaseRepository(val firebaseDatabase: FirebaseDatabase): UserRepository {

    /**
     * Reads only the blocking child of the user's node, not the whole user record.
     */
    override fun getBlockedUsers(userUID: String): Maybe<List<String>> {
        return RxFirebaseDatabase.observeSingleValueEvent(firebaseDatabase
                .reference.child(Constants.FIREBASE_REF_USERS)
                .child(userUID)
                .child(Constants.FIREBASE_REF_BLOCKING)) { extractBlockedUserIds(it) }
    }

    override fun getChatInfoUserModel(userUID: String): Maybe<ChatInfoUserModel> {
        return RxFirebaseDatabase.observeSingleValueEvent(firebaseDatabase
                .reference.child(Constants.FIREBASE_REF_USERS)
                .child(userUID)) { extractChatInfoUserModel(it) }
    }

    companion object {

        private fun extractBlockedUserIds(dataSnapshot: DataSnapshot): List<String> {
            val data = dataSnapshot.value as HashMap<String, HashMap<String, Any>>
            // A missing `blocked_me` or `blocked_users` child counts as empty, so a user with
            // neither gets an empty list.
            val blockedMe = data["blocked_me"] ?: hashMapOf<String, Any>()
            val blockedUsers = data["blocked_users"] ?: hashMapOf<String, Any>()

            // Keys from both maps are concatenated, `blocked_me` first, with no de-duplication.
            // For example, blocked_me {a} and blocked_users {a, b} yield [a, a, b].
            val blockedUserIds = mutableListOf<String>()
            blockedUserIds.addAll(blockedMe.keys.toList())
            blockedUserIds.addAll(blockedUsers.keys.toList())

            return blockedUserIds
        }

        /**
         * Maps the whole user node onto ChatInfoUserModel using Firebase's class-based
         * deserialization.
         */
        private fun extractChatInfoUserModel(dataSnapshot: DataSnapshot): ChatInfoUserModel {
            return dataSnapshot.getValue(ChatInfoUserModel::class.java)!!
        }
    }

}
