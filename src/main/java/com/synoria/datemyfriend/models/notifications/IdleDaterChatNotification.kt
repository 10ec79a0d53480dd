/*
 * Chat notification holding only the chat id, message and type fields.
 */
package com.synoria.datemyfriend.models.notifications

data class IdleDaterChatNotification(
    override val chatId: String,
    override var message: String,
    override var notificationType: PushNotificationType
) : ChatNotification()
