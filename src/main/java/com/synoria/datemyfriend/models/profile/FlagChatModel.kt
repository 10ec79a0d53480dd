/*
 * Holds the id of the chat that a flag refers to.
 */
package com.synoria.datemyfriend.models.profile

data class FlagChatModel(
        val chatId: String
)
