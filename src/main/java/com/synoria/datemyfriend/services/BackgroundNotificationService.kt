/*
 * Suppresses OneSignal notifications while the app is in the foreground, because returning true
 * stops their default display.
 */
package com.synoria.datemyfriend.services

import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult

class BackgroundNotificationService : NotificationExtenderService() {
    override fun onNotificationProcessing(receivedResult: OSNotificationReceivedResult): Boolean {
        return receivedResult.isAppInFocus
    }
}
