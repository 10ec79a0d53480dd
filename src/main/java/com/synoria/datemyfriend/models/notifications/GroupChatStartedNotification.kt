/*
 * Chat notification that adds a daterRelated string alongside the chat id, message and type.
 */
package com.synoria.datemyfriend.models.notifications

data class GroupChatStartedNotification(
    override val chatId: String,
    override var message: String,
    val daterRelated: String,
    override var notificationType: PushNotificationType
) : ChatNotification()
