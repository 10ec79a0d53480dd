/*
 * Root notification type, where every subclass supplies a mutable message and a type.
 */
package com.synoria.datemyfriend.models.notifications

abstract class DMFPushNotification {
    abstract var message: String
    abstract val notificationType: PushNotificationType
}
