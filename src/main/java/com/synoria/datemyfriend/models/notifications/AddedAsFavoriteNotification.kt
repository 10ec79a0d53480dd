/*
 * Push notification holding a profile id plus the inherited message and type fields.
 */
package com.synoria.datemyfriend.models.notifications

data class AddedAsFavoriteNotification(
    val profileId: String,
    override var message: String,
    override var notificationType: PushNotificationType) : DMFPushNotification()
