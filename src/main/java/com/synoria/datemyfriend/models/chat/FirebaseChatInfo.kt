/*
 * Chat info whose every parameter has a default, so Kotlin also generates a no-arg constructor;
 * only chatId can be reassigned.
 */
package com.synoria.datemyfriend.models.chat

data class FirebaseChatInfo(
    var chatId: String = "",
    val canEnter : Boolean = false,
    val badge: Int = 0,
) {}
