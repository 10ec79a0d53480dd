/*
 * Callback contract for notifications the user opened, delivered already parsed into their payload
 * type.
 */
package com.synoria.datemyfriend.networking.notifications

import com.synoria.datemyfriend.models.notifications.DMFPushNotification

interface PushNotificationOpenedListener {
    /**
     * isAppInFocus reports whether the app was in the foreground when the notification was opened.
     */
    fun onNotificationOpened(dmfNotification: DMFPushNotification, isAppInFocus: Boolean)
}
