/*
 * Holds a chat-message push notification with chat id, sender UID, text and type; isPrivate
 * defaults to false.
 */
package com.synoria.datemyfriend.models.notifications

data class NewChatMessageNotification(override val chatId: String, val senderUID: String, val isPrivate: Boolean = false,
                                      override var message: String, override val notificationType: PushNotificationType) : ChatNotification()
