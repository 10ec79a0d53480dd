/*
 * Push notification pairing a profile id with the inherited message and type fields.
 */
package com.synoria.datemyfriend.models.notifications

data class AcceptedFriendRequestNotification(
    val profileId: String,
    override var message: String,
    override var notificationType: PushNotificationType) : DMFPushNotification()
