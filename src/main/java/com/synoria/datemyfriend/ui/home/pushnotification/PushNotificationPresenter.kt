/*
 * Turns push notifications into in-app alerts or direct navigation on the home screen.
 * handleNotifications registers one listener object for both received and opened events with the
 * shared PushNotificationHandler. Each event is handled on the UI thread, where the notification's
 * type picks an alert message and a tap action. The visible fragment decides whether friends are
 * refreshed and whether the alert is skipped. Opened notifications run the tap action at once.
 * init stores any launch notification in currentNotification.
 */
package com.synoria.datemyfriend.ui.home.pushnotification

import com.bixlabs.bkotlin.runOnUiThread
import com.synoria.datemyfriend.models.notifications.AcceptedFriendRequestNotification
import com.synoria.datemyfriend.models.notifications.ChatNotification
import com.synoria.datemyfriend.models.notifications.DMFPushNotification
import com.synoria.datemyfriend.models.notifications.FriendRequestNotification
import com.synoria.datemyfriend.models.notifications.IdleDaterChatNotification
import com.synoria.datemyfriend.models.notifications.IdleDealWingmenChatNotification
import com.synoria.datemyfriend.models.notifications.NewChatMessageNotification
import com.synoria.datemyfriend.models.notifications.NewFavoriteNotification
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.notifications.PushNotificationOpenedListener
import com.synoria.datemyfriend.networking.notifications.PushNotificationReceivedListener
import com.synoria.datemyfriend.ui.chat.ChatFragmentMainLayout
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.friends.FriendsFragment

class PushNotificationPresenter (
    var view: PushNotificationContract.View
) : PushNotificationContract.Presenter {

    /**
     * Holds the last notification handled, or the launch notification stored by init; each handled
     * in-focus event overwrites it.
     */
    var currentNotification:DMFPushNotification? = null

    /**
     * Alerts are built only for notifications arriving while the app is in focus; a push opened
     * from the tray runs the tap action its alert would have at once.
     */
    override fun handleNotifications() {
        // A single object implements both listener interfaces, so both kinds of event share one
        // onNotification path; it is registered with both lists below.
        val listener = object :
            PushNotificationReceivedListener, PushNotificationOpenedListener {

            // Opened pushes are always treated as in focus and opened, whatever isAppInFocus says,
            // so their tap action runs.
            override fun onNotificationOpened(dmfNotification: DMFPushNotification, isAppInFocus: Boolean) =
                onNotification(dmfNotification, true, true)

            // A push received while the app is not in focus does nothing here.
            override fun onNotificationReceived(dmfNotification: DMFPushNotification, isAppInFocus: Boolean) =
                onNotification(dmfNotification, isAppInFocus, false)

            fun onNotification(dmfNotification: DMFPushNotification, isAppInFocus: Boolean, opened: Boolean) {

            if (isAppInFocus) {

                runOnUiThread {

                    val currentFragment = view.getVisibleFragment()

                    // These defaults are the notification's own message, a no-op tap action and no
                    // chat id; types matched by no branch below keep them.
                    var confirmCallback: (android.view.View?) -> Unit = {}
                    var alertMessage = dmfNotification.message
                    var chatId: String? = null

                    currentNotification = dmfNotification

                    // The first matching branch wins, so the ChatNotification branch only sees
                    // values that the earlier checks did not match.
                    when (currentNotification) {

                        is FriendRequestNotification -> {
                            // A friend request gets a tap action only when the friends list is
                            // visible; elsewhere the alert still shows, but tapping it does
                            // nothing.
                            if (currentFragment is FriendsFragment) {
                                currentFragment.refreshFriends()
                                alertMessage = dmfNotification.message
                                confirmCallback = { view.goToFriendsTab() }
                            }
                        }

                        is AcceptedFriendRequestNotification -> {
                            // An accepted request refreshes the friends list only if it is
                            // visible, but it always gets a tap action that goes to the friends
                            // tab.
                            val notification = dmfNotification as AcceptedFriendRequestNotification

                            alertMessage = notification.message
                            if (currentFragment is FriendsFragment) {
                                currentFragment.refreshFriends()
                            }
                            confirmCallback = { view.goToFriendsTab() }
                        }

                        // Favorites keep the default message and a no-op callback
                        is NewFavoriteNotification -> {}

                        is NewChatMessageNotification -> {
                            val notification = dmfNotification as NewChatMessageNotification

                            chatId = notification.chatId
                            alertMessage = notification.message

                            // Tapping opens the chat room using the chat id, private flag and
                            // sender from the notification, with 1 passed as the last argument.
                            confirmCallback =
                                {
                                    view.openChatRoom(
                                        notification.chatId,
                                        notification.isPrivate,
                                        notification.senderUID,
                                        1
                                    )
                                }
                        }

                        is IdleDaterChatNotification -> {
                            // Idle dater alerts keep the default message but record the chat id,
                            // so the suppression check below can match it.
                            val notification = dmfNotification as IdleDaterChatNotification
                            chatId = notification.chatId
                            confirmCallback = { view.goToChatListTab() }
                        }

                        is IdleDealWingmenChatNotification -> {
                            val notification = dmfNotification as IdleDealWingmenChatNotification
                            chatId = notification.chatId
                            alertMessage = notification.message
                            confirmCallback = { view.goToChatListTab() }
                        }

                        is ChatNotification -> {
                            val notification = dmfNotification as ChatNotification
                            chatId = notification.chatId
                            alertMessage = notification.message
                            confirmCallback = { view.goToChatListTab() }
                        }
                    }

                    // With a ChatFragment visible, the alert is suppressed for that same chat.
                    // chatId stays null for non-chat types. ChatNotification alerts are
                    // suppressed while ChatFragmentMainLayout is visible.
                    if (opened) confirmCallback(null)
                    else if ((currentFragment !is ChatFragment || currentFragment.chatId != chatId)
                        &&
                        (currentNotification !is ChatNotification || currentFragment !is ChatFragmentMainLayout)) {

                        // The title is always empty; only the message changes from one
                        // notification type to another.
                        view.displayInAppNotification(
                            alertTitle = "",
                            alertMessage = alertMessage,
                            onClickHandler = confirmCallback
                        )
                    }
                }
            }
            }
        }
        // Each call registers a new listener object with both the received and opened lists.
        PushNotificationHandler.PushNotificationHandlerInstance.instance.addNotificationReceivedListener(listener)
        PushNotificationHandler.PushNotificationHandlerInstance.instance.addNotificationOpenedListener(listener)
    }

    override fun init() {

        // Only a non-null launch notification replaces currentNotification; it is stored here and
        // is not displayed or acted on.
        if (PushNotificationHandler.PushNotificationHandlerInstance.launchNotification != null) {
            currentNotification = PushNotificationHandler.PushNotificationHandlerInstance.launchNotification
        }
    }
}
