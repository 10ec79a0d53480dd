/*
 * Shows in-app banner alerts through the Alerter library. One general method builds a banner from
 * resource IDs and shows it. Three shortcuts fill in fixed title, text and icon resources for a
 * sent friend request, a lost internet connection and a blocked user.
 */
package com.synoria.datemyfriend.common.utils

import android.app.Activity
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.synoria.datemyfriend.R
import com.tapadoo.alerter.Alerter

class AlerterHelper {

    companion object {

        /**
         * Resolves the title and text string resources through the given activity before showing
         * the banner. Unless the caller overrides them, the background is the primary color, the
         * icon is the platform alert icon and infinite duration is off.
         */
        fun showAlert(activity: Activity, @ColorRes backgroundColorRes: Int = R.color.colorPrimary, @StringRes title: Int, @StringRes text: Int, @DrawableRes icon: Int = android.R.drawable.ic_dialog_alert, infiniteDuration: Boolean = false) {
            Alerter.create(activity)
                .setBackgroundColorRes(backgroundColorRes)
                .setTitle(activity.getString(title))
                .setText(activity.getString(text))
                .setIcon(icon)
                .enableInfiniteDuration(infiniteDuration)
                .show()
        }

        fun showFriendRequestSentAlert(activity: Activity) {
            showAlert(activity, title = R.string.friend_request_dialog_title, text = R.string.friend_request_dialog_description, icon = R.drawable.check_circle_outline)
        }

        fun showNoConnectionAlert(activity: Activity) {
            // Turns on infinite duration so this banner stays up instead of timing out, and keeps
            // the default alert icon.
            showAlert(activity, title = R.string.no_internet_connection, text = R.string.no_internet_connection_description, infiniteDuration = true)
        }

        fun showUserBlockedMessage(activity: Activity) {
            showAlert(activity, title = R.string.block_user_success_title, text = R.string.block_user_success_message, icon = R.drawable.check_circle_outline)
        }

    }

}
