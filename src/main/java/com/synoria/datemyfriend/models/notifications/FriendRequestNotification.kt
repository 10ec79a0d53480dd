/*
 * Push notification that carries a friendship id rather than a profile id.
 */
package com.synoria.datemyfriend.models.notifications

data class FriendRequestNotification(
    val friendshipId: String,
    override var message: String,
    override var notificationType: PushNotificationType): DMFPushNotification()
