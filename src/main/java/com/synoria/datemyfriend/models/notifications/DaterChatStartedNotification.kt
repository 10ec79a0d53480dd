/*
 * Chat notification carrying a chat id with the inherited message and type.
 */
package com.synoria.datemyfriend.models.notifications

data class DaterChatStartedNotification(
    override val chatId: String,
    override var message: String,
    override var notificationType: PushNotificationType
) : ChatNotification()
