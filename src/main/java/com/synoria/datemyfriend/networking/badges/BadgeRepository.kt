package com.synoria.datemyfriend.networking.badges

import com.synoria.datemyfriend.models.notifications.BadgeType
import com.google.firebase.database.ValueEventListener

/**
 * Interface for storing and fetching badge data in Firebase.
 */
interface BadgeRepository {

    /**
     * Starts fetching badge data.
     *
     * @param userUID Account ID of the user
     * @param onComplete Gets called with the fetched badge values when the fetch completes
     * @param onError Gets called when there is an error
     */
    fun startListeningForBadges(userUID: String,
                                onComplete: (data: Map<BadgeType, Long>) -> Unit ,
                                onError: (error: String) -> Unit = {}): ValueEventListener

    /**
     * Stops fetching badge data.
     *
     * @param userUID Account ID of the user
     * @param listener [ValueEventListener] to remove

     */
    fun stopListeningForBadges(userUID: String, listener: ValueEventListener)

    /**
     * Sets the given [BadgeType] value in Firebase.
     *
     * @param userUID Account ID of the user
     * @param type [BadgeType] to be updated
     * @param newValue Value to be saved in Firebase
     * @param onComplete Gets called when the badge is set
     */
    fun updateNavigationBarBadgeValue(userUID: String, type: BadgeType, newValue: Int,
                                      onComplete: (error:String?, success: Boolean) -> Unit)

    /**
     * Resets the badge value for a specified chat.
     *
     * @param userUID Account ID of the user
     * @param chatId ID of the chat
     * @param onComplete Gets called when the badge is reset
     */
    fun resetChatBadge(userUID: String,
                       chatId: String,
                       onComplete: (error: String?, success: Boolean) -> Unit)

    /**
     * Resets the badge value for private chat.
     *
     * @param userUID Account ID of the user
     * @param privateUserUID Account ID of the private chat opponent
     * @param onComplete Gets called when the badge is reset
     */
    fun resetPrivateChatBadge(userUID: String,
                       privateUserUID: String,
                       onComplete: (error: String?, success: Boolean) -> Unit)
}
