/*
 * Declares the in-app push roles. The view, which also navigates, shows an alert whose click
 * handler defaults to a no-op. The presenter sets up and registers the notification handling.
 */
package com.synoria.datemyfriend.ui.home.pushnotification

import android.view.View as AndroidView
import com.synoria.datemyfriend.ui.navigation.NavigationManager

interface PushNotificationContract {
    interface View : NavigationManager {
        fun displayInAppNotification(alertTitle: String, alertMessage: String, onClickHandler: (AndroidView) -> Unit = {})
        fun displayBadge()
    }
    interface Presenter {
        fun init()
        fun handleNotifications()
    }
}
