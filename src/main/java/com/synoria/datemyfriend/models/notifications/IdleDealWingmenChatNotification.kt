/*
 * Holds a chat notification's chat id, plus mutable message text and type.
 */
package com.synoria.datemyfriend.models.notifications

data class IdleDealWingmenChatNotification(
    override val chatId: String,
    override var message: String,
    override var notificationType: PushNotificationType
) : ChatNotification()
