/*
 * Keeps the home screen's badge counts in step with a remote listener and locally stored counters.
 * initListenerForBadges registers a listener through the use case and keeps its handle, which
 * stopListeningForBadges needs, so start must run before stop. Friends counts go straight to the
 * view and to preferences. Chat counts are added to two locally stored counters, then the total is
 * saved and shown. Resets and navigation bar updates pass straight through to the use case.
 */
package com.synoria.datemyfriend.ui.home.badgenotifications

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.domain.badges.UseCaseBadges
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.ValueEventListener

class BadgeNotificationPresenter(
    var useCase: UseCaseBadges,
    private var view: BadgeNotificationContract.View?
) : BadgeNotificationContract.Presenter {

    /**
     * Holds the handle returned by the use case; it is null until initListenerForBadges runs, and
     * stopListeningForBadges asserts it is non-null.
     */
    private var badgeListener:ValueEventListener? = null

    /**
     * Both counters are re-read from preferences on each access and default to 0 when unset.
     */
    val valueJoinableChats:Int
        get() = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.COUNT_JOINABLE_CHAT_NOT_VISITED.value, 0)

    val valueOnGoingMatches:Int
        get() = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.COUNT_MATCHES_NOT_VISITED_BY_DATER.value, 0)


    override fun initListenerForBadges(firebaseUser: FirebaseUser) {
        // The lambda is passed positionally so the listener's last parameter keeps its default
        badgeListener = useCase.startListeningForBadges(firebaseUser.uid, { data ->
            data.forEach { (badge, value) ->
                when (badge) {
                    // Only FRIENDS and CHATS entries are acted on; any other badge type in the
                    // data is skipped.
                    BadgeType.FRIENDS -> {
                        val valueInt = value.toInt()
                        view?.updateBadgeInTheView(badge, valueInt)
                        GlobalSharedPreferences.put(GlobalPersistenceKeys.FRIENDS_BADGE.value,valueInt)
                        GlobalSharedPreferences.apply()
                    }

                    BadgeType.CHATS -> {
                        updateFromFirebaseValueAt(value.toInt())
                    }

                    else -> {}
                }
            }
        })
    }

    override fun resetChatBadge(UID: String, chatId: String, onComplete: (String?, Boolean) -> Unit) {
        useCase.resetChatBadge(UID, chatId, onComplete)
    }

    override fun resetPrivateChatBadge(UID: String, privateUserUID: String, onComplete: (String?, Boolean) -> Unit) {
        useCase.resetPrivateChatBadge(UID, privateUserUID, onComplete)
    }


    override fun stopListeningForBadges(userUID: String) {
        useCase.stopListeningForBadges(userUID, badgeListener!!)
    }


    /**
     * Computes the chat tab total as the remote chat count plus both local counters. For example,
     * remote 2, ongoing matches 1 and joinable chats 3 store CHATS_BADGE 2 and show 6.
     */
    fun updateFromFirebaseValueAt(value:Int) {
        val onGoingMatches = valueOnGoingMatches
        val joinableChats = valueJoinableChats
        val totalValue = value + onGoingMatches + joinableChats
        GlobalSharedPreferences.put(GlobalPersistenceKeys.CHATS_BADGE.value,value)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.TOTAL_CHAT_BADGE_NAV_BAR.value,totalValue)
        GlobalSharedPreferences.apply()
        view?.updateBadgeInTheView(BadgeType.CHATS, totalValue)
    }


    override fun updateNavigationBarBadgeValue(
        firebaseUid: String,
        badgeType: BadgeType,
        value: Int,
        increment: Boolean
    ) {
        useCase.updateNavigationBarBadgeValue(firebaseUid, badgeType, value, increment)
    }


    /**
     * Recomputes the same total without a remote value, using the stored CHATS_BADGE, and pushes
     * it through HomeActivity's static updater rather than the view.
     */
    fun updateValueFromLocal() {
        val onGoingMatches = valueOnGoingMatches
        val joinableChats = valueJoinableChats
        val chatBadgeValue = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.CHATS_BADGE.value,0)
        val newBadgeValue = onGoingMatches + joinableChats + chatBadgeValue
        GlobalSharedPreferences.put(GlobalPersistenceKeys.TOTAL_CHAT_BADGE_NAV_BAR.value,newBadgeValue)
        GlobalSharedPreferences.apply()
        // A negative total is still saved but is not pushed to the navigation bar.
        if(newBadgeValue >= 0){
            HomeActivity.updateChatBadgeValue(newBadgeValue)
        }
    }
}
