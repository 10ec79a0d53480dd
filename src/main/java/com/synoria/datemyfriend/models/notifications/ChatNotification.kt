/*
 * Base for push notifications that also carry a chat id.
 */
package com.synoria.datemyfriend.models.notifications

abstract class ChatNotification: DMFPushNotification(){
    abstract val chatId: String
}
