/*
 * Holds a push notification naming a match profile id, plus mutable message text and type.
 */
package com.synoria.datemyfriend.models.notifications

data class NewFavoriteNotification(
    val matchProfileId: String,
    override var message: String,
    override var notificationType: PushNotificationType
) : DMFPushNotification()
