/*
 * Declares the badge roles shared by the home screen. The presenter starts and stops a per-user
 * badge listener, resets chat badges and reports back through a message-and-success callback. The
 * view receives a badge key and its count.
 */
package com.synoria.datemyfriend.ui.home.badgenotifications

import com.synoria.datemyfriend.models.notifications.BadgeType
import com.google.firebase.auth.FirebaseUser

interface BadgeNotificationContract {
    interface View {
        fun updateBadgeInTheView(badgeInfo: Any, value: Int)
    }
    interface Presenter {
        fun initListenerForBadges(firebaseUser: FirebaseUser)
        fun resetChatBadge(UID: String, chatId: String, onComplete: (String?, Boolean) -> Unit)
        fun resetPrivateChatBadge(UID: String, privateUserUID: String, onComplete: (String?, Boolean) -> Unit)
        fun stopListeningForBadges(userUID: String)
        fun updateNavigationBarBadgeValue(firebaseUid: String, badgeType: BadgeType, value: Int, increment: Boolean)
    }
}
