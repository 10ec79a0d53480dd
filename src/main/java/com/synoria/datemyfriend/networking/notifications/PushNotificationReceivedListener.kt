/*
 * Callback contract for notifications as they arrive, delivered already parsed into their payload
 * type.
 */
package com.synoria.datemyfriend.networking.notifications

import com.synoria.datemyfriend.models.notifications.DMFPushNotification

interface PushNotificationReceivedListener {
    /**
     * Called for each registered listener, in the order the listeners were added, for every
     * notification whose type is known.
     */
    fun onNotificationReceived(dmfNotification: DMFPushNotification, isAppInFocus: Boolean)
}
