/*
 * Declares badge operations: resetting per-chat counts, listening for badge counts keyed by
 * BadgeType, and updating navigation bar counts. The listener that startListeningForBadges returns
 * is the one stopListeningForBadges takes.
 */
package com.synoria.datemyfriend.domain.badges

import com.synoria.datemyfriend.models.notifications.BadgeType
import com.google.firebase.database.ValueEventListener

/**
 * Defines badge operations
 *
 */
interface UseCaseBadges {

    fun resetPrivateChatBadge(UID: String, privateUserUID: String,
                              onComplete: (String?, Boolean) -> Unit)

    fun resetChatBadge(UID: String, chatId: String, onComplete: (String?, Boolean) -> Unit)
    fun startListeningForBadges(userUID: String, onComplete: (Map<BadgeType, Long>) -> Unit,
                                onError: (String) -> Unit = {}): ValueEventListener
    /**
     * In UseCaseBadgesImplements, value is added to or subtracted from the stored count and
     * floored at zero.
     */
    fun updateNavigationBarBadgeValue(firebaseUid: String, badgeType: BadgeType,
                                      value: Int, increment: Boolean)
    fun stopListeningForBadges(userUID: String, listener: ValueEventListener)

}
