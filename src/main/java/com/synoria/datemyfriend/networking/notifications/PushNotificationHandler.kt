/*
 * Connects OneSignal push callbacks to the app's own listeners. initialize registers OneSignal's
 * opened and received handlers once and records the player id as deviceToken. For each
 * notification, the notificationType field in additionalData is mapped to a PushNotificationType.
 * The additionalData JSON is then deserialized into the matching DMFPushNotification subclass, and
 * the payload body is copied into its message. Every registered listener of that kind is then
 * called. All state lives in the companion object, so the listeners, the device token and the last
 * opened notification are shared across the process.
 */
package com.synoria.datemyfriend.networking.notifications

import android.content.Context
import com.bixlabs.bkotlin.attempt
import com.bixlabs.bkotlin.isNotBlankOrEmpty
import com.synoria.datemyfriend.common.utils.Serializer
import com.synoria.datemyfriend.models.notifications.AcceptedFriendRequestNotification
import com.synoria.datemyfriend.models.notifications.AddedAsFavoriteNotification
import com.synoria.datemyfriend.models.notifications.DMFPushNotification
import com.synoria.datemyfriend.models.notifications.DaterChatStartedNotification
import com.synoria.datemyfriend.models.notifications.FriendRequestNotification
import com.synoria.datemyfriend.models.notifications.GroupChatStartedNotification
import com.synoria.datemyfriend.models.notifications.IdleDaterChatNotification
import com.synoria.datemyfriend.models.notifications.IdleDealWingmenChatNotification
import com.synoria.datemyfriend.models.notifications.NewChatMessageNotification
import com.synoria.datemyfriend.models.notifications.NewFavoriteNotification
import com.synoria.datemyfriend.models.notifications.PushNotificationType
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

/**
 * Has no instance members; callers use the companion directly, as in
 * PushNotificationHandler.initialize(context).
 */
class PushNotificationHandler {

    /*
     * Companion instance
     * (holds the shared state and serves the OneSignal handler callbacks)
     */

    companion object PushNotificationHandlerInstance {

        /*
         * Static Variables
         */

        var deviceToken: String = ""

        /**
         * Overwritten by every opened notification that reaches dispatch, including with null when
         * deserialization yields null; received notifications never change it.
         */
        var launchNotification: DMFPushNotification? = null
        var launchNotificationType: PushNotificationType? = null

        /**
         * Plain lists, so adding the same listener twice makes it fire twice, and one remove call
         * drops only one of those entries.
         */
        private val openedListeners = mutableListOf<PushNotificationOpenedListener>()
        private val receivedListeners = mutableListOf<PushNotificationReceivedListener>()

        /**
         * Keeps a second initialize call from registering the OneSignal handlers again.
         */
        private var initialized = false

        /*
         * Instance variables (get-only)
         */

        val instance get() = this

        /*
         * Instance methods
         */

        fun addNotificationOpenedListener(listener: PushNotificationOpenedListener) = listener.apply {
            // apply returns the listener itself, so the caller can keep it and later pass it to
            // removeNotificationOpenedListener.
            openedListeners.add(this)
        }

        fun addNotificationReceivedListener(listener: PushNotificationReceivedListener) = listener.apply {
            receivedListeners.add(this)
        }

        /**
         * Listeners are called in the order they were added, on whatever thread called
         * processOpenedNotification.
         */
        private fun notifyOpenedListeners(notification: DMFPushNotification?, appInFocus: Boolean) {
            openedListeners.forEach { listener ->
                listener.onNotificationOpened(
                        dmfNotification = notification!!,
                        isAppInFocus = appInFocus
                )
            }
        }

        private fun notifyReceivedListeners(notification: DMFPushNotification?, appInFocus: Boolean) {
            receivedListeners.forEach { listener ->
                listener.onNotificationReceived(
                        dmfNotification = notification!!,
                        isAppInFocus = appInFocus
                )
            }
        }

        /**
         * The Class object is passed alongside T because a generic type is erased at runtime and
         * the serializer needs the concrete subclass to build.
         */
        private fun <T : DMFPushNotification>dispatchOpenedNotification(
                result: OSNotificationOpenResult,
                notificationClass: Class<T>
        ) {
            // additionalData is the custom JSON attached to the push; it is turned back into text
            // so Serializer can map it onto notificationClass.
            val dmfNotification = Serializer.fromJson<T>(
                    json = result.notification.payload.additionalData.toString(),
                    classOfT = notificationClass
            )
            // The visible body text is not part of additionalData, so it is copied into message;
            // this is skipped when deserialization returned null.
            dmfNotification?.message = result.notification.payload.body
            // Keeps the opened notification so code that starts later can see which notification
            // the user tapped.
            launchNotification = dmfNotification
            notifyOpenedListeners(dmfNotification, result.notification.isAppInFocus)
        }

        private fun <T : DMFPushNotification>dispatchReceivedNotification(
                notification: OSNotification,
                notificationClass: Class<T>
        ) {
            // Parses the same way as dispatchOpenedNotification, but the result is only handed to
            // listeners and is never stored in launchNotification.
            val dmfNotification = Serializer.fromJson<T>(
                    json = notification.payload.additionalData.toString(),
                    classOfT = notificationClass
            )
            dmfNotification?.message = notification.payload.body
            notifyReceivedListeners(dmfNotification, notification.isAppInFocus)
        }

        /**
         * Call this with a Context before notifications are expected; only the first call
         * registers handlers, and every call returns the companion for chaining.
         */
        fun initialize(context: Context) = this.apply {
            if(!initialized) {
                // The in-focus option shows notifications in the system tray even while the app is
                // in front, and unsubscribeWhenNotificationsAreDisabled stops delivery once the
                // user turns notifications off.
                OneSignal.startInit(context)
                        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                        .unsubscribeWhenNotificationsAreDisabled(true)
                        .setNotificationOpenedHandler { result ->
                            processOpenedNotification(result)
                        }
                        .setNotificationReceivedHandler { notification ->
                            processReceivedNotification(notification)
                        }
                        .init()
                // The player id arrives asynchronously, so deviceToken keeps its previous value
                // until this callback runs; registrationId is not used.
                OneSignal.idsAvailable { playerId, registrationId ->
                    deviceToken = playerId
                }
                initialized = true
            }
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun processOpenedNotification(result: OSNotificationOpenResult) {
            // If the notificationType field is absent, getString throws and attempt turns that
            // into a null value, so the type falls back to UNKNOWN.
            val rawType = attempt {
                result.notification.payload.additionalData
                        .getString("notificationType")
            }.value
            // A non-blank type must match a PushNotificationType constant name exactly, including
            // case; any other type (e.g. one the server added later) is UNKNOWN too.
            val type = if(rawType != null && rawType.isNotBlankOrEmpty()) {
                attempt { enumValueOf<PushNotificationType>(rawType) }.value ?: PushNotificationType.UNKNOWN
            } else {
                PushNotificationType.UNKNOWN
            }
            // Example: a notificationType of FRIEND_REQUEST becomes FRIEND_REQUEST and is parsed
            // as FriendRequestNotification, while a missing field ends as UNKNOWN and no listener
            // is called.
            when(type) {
                PushNotificationType.UNKNOWN -> { } // Unknown/unhandled notification

                PushNotificationType.NEW_CHAT_MESSAGE ->
                    dispatchOpenedNotification(result, NewChatMessageNotification::class.java)

                PushNotificationType.DATERS_CHAT_STARTED ->
                    dispatchOpenedNotification(result, DaterChatStartedNotification::class.java)

                PushNotificationType.FRIEND_REQUEST ->
                    dispatchOpenedNotification(result, FriendRequestNotification::class.java)
                PushNotificationType.ACCEPTED_FRIEND_REQUEST ->
                    dispatchOpenedNotification(result, AcceptedFriendRequestNotification::class.java)

                PushNotificationType.ADDED_AS_FAVORITE ->
                    dispatchOpenedNotification(result, AddedAsFavoriteNotification::class.java)

                PushNotificationType.GROUP_CHAT_STARTED ->
                    dispatchOpenedNotification(result, GroupChatStartedNotification::class.java)
                PushNotificationType.NEW_FAVORITE ->
                    dispatchOpenedNotification(result, NewFavoriteNotification::class.java)

                PushNotificationType.IDLE_DATER_CHAT ->
                    dispatchOpenedNotification(result, IdleDaterChatNotification::class.java)
                PushNotificationType.IDLE_DEAL_WINGMEN_CHAT ->
                    dispatchOpenedNotification(result, IdleDealWingmenChatNotification::class.java)
            }
        }

        /**
         * Mirrors processOpenedNotification for notifications that arrive rather than are tapped,
         * using the same type mapping and class table, so a new PushNotificationType needs a
         * branch in both when blocks.
         */
        fun processReceivedNotification(notification: OSNotification) {
            val rawType = attempt {
                notification.payload.additionalData
                        .getString("notificationType")
            }.value
            // The same lookup as in processOpenedNotification: any name that is not an exact
            // constant, or a missing or blank field, becomes UNKNOWN.
            val type = if(rawType != null && rawType.isNotBlankOrEmpty()) {
                attempt { enumValueOf<PushNotificationType>(rawType) }.value ?: PushNotificationType.UNKNOWN
            } else {
                PushNotificationType.UNKNOWN
            }
            when(type) {
                PushNotificationType.UNKNOWN -> { } // Unknown/unhandled notification

                PushNotificationType.NEW_CHAT_MESSAGE ->
                    dispatchReceivedNotification(notification, NewChatMessageNotification::class.java)

                PushNotificationType.DATERS_CHAT_STARTED ->
                    dispatchReceivedNotification(notification, DaterChatStartedNotification::class.java)

                PushNotificationType.FRIEND_REQUEST ->
                    dispatchReceivedNotification(notification, FriendRequestNotification::class.java)
                PushNotificationType.ACCEPTED_FRIEND_REQUEST ->
                    dispatchReceivedNotification(notification, AcceptedFriendRequestNotification::class.java)

                PushNotificationType.ADDED_AS_FAVORITE ->
                    dispatchReceivedNotification(notification, AddedAsFavoriteNotification::class.java)

                PushNotificationType.GROUP_CHAT_STARTED ->
                    dispatchReceivedNotification(notification, GroupChatStartedNotification::class.java)
                PushNotificationType.NEW_FAVORITE ->
                    dispatchReceivedNotification(notification, NewFavoriteNotification::class.java)

                PushNotificationType.IDLE_DATER_CHAT ->
                    dispatchReceivedNotification(notification, IdleDaterChatNotification::class.java)
                PushNotificationType.IDLE_DEAL_WINGMEN_CHAT ->
                    dispatchReceivedNotification(notification, IdleDealWingmenChatNotification::class.java)
            }
        }

        /**
         * Removes the first entry equal to the listener; a listener that was never added leaves
         * the list unchanged.
         */
        fun removeNotificationOpenedListener(listener: PushNotificationOpenedListener) {
            openedListeners.remove(listener)
        }

        fun removeNotificationReceivedListener(listener: PushNotificationReceivedListener) {
            receivedListeners.remove(listener)
        }
    }
}
