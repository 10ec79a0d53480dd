package com.synoria.datemyfriend.domain.badges

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.networking.badges.BadgeFirebaseRepository
import com.synoria.datemyfriend.networking.badges.BadgeRepository
import com.google.firebase.database.ValueEventListener

/**
 * This Class is implemented the Business Logic of UseCaseBadges.
 *
 */
class UseCaseBadgesImplements: UseCaseBadges {

    /**
     * A var, so another BadgeRepository can be assigned in place of the Firebase one.
     */
    var badgeRepository:BadgeRepository = BadgeFirebaseRepository(App.firebaseDatabaseInstance())

    override fun resetPrivateChatBadge(UID: String, privateUserUID: String,
                                       onComplete: (String?, Boolean) -> Unit) {
        badgeRepository.resetPrivateChatBadge(UID, privateUserUID, onComplete)
    }

    override fun resetChatBadge(UID: String, chatId: String, onComplete: (String?, Boolean) -> Unit) {
        badgeRepository.resetChatBadge(UID, chatId, onComplete)
    }

    override fun startListeningForBadges(userUID: String, onComplete: (Map<BadgeType, Long>) -> Unit,
                                         onError: (String) -> Unit): ValueEventListener {
        return badgeRepository.startListeningForBadges(userUID, onComplete, onError)
    }



    /**
     * Updates one of the two Badges in the Bottom Navigation Bar
     * The two Badges supported are Chats and Friends
     *
     * @param badgeType - the type of the badge to update
     * @param newValue - the new value to add to the existing one
     * @param increment - a flag that indicates whether newValue should
     * be added to or subtracted from the existing valued
     */
    override fun updateNavigationBarBadgeValue(firebaseUid: String, badgeType: BadgeType,
                                               newValue: Int, increment: Boolean) {
        // This stays 0 when newValue is zero or negative, or the type is UNKNOWN, so those calls
        // write 0 to the repository.
        var badgeValue = 0
        if(newValue > 0) {
            when (badgeType) {
                BadgeType.CHATS -> {
                    // The old count comes from local preferences, not from the repository, so the
                    // sum builds on the last value this device saved.
                    val oldValue = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.CHATS_BADGE.value,
                            0)
                    badgeValue = if (increment) {
                        oldValue + newValue
                    } else {
                        oldValue - newValue
                    }
                }

                BadgeType.FRIENDS -> {
                    val oldValue = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.FRIENDS_BADGE.value,
                            0)
                    badgeValue = if (increment) {
                        oldValue + newValue
                    } else {
                        oldValue - newValue
                    }
                }

                else -> {
                }
            }
        }
        // Negative results are sent and saved as 0. For example, a stored 2 minus 5 gives 0.
        if (badgeValue < 0) badgeValue = 0
        badgeRepository.updateNavigationBarBadgeValue(firebaseUid, badgeType, badgeValue) { exception, committed ->
            /**
             * Continue only if the transaction completed with no exception
             */
            if(exception != null) return@updateNavigationBarBadgeValue

            // The local count is saved only after the repository reports no exception, with the
            // same value the repository got.
            when (badgeType) {
                BadgeType.CHATS -> {
                    GlobalSharedPreferences.put(GlobalPersistenceKeys.CHATS_BADGE.value, badgeValue)
                }

                BadgeType.FRIENDS -> {
                    GlobalSharedPreferences.put(GlobalPersistenceKeys.FRIENDS_BADGE.value, badgeValue)
                }

                else -> {
                }
            }
            GlobalSharedPreferences.commit()
            GlobalSharedPreferences.apply()
        }
    }

    override fun stopListeningForBadges(userUID: String, listener: ValueEventListener) {
        badgeRepository.stopListeningForBadges(userUID, listener)
    }

}
