package com.synoria.datemyfriend.ui.chat.friends

import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel

/**
 * Receives the taps on the rows of the friends chat list.
 */
interface FriendsChatItemListener {
    fun onItemClick(clickedItem: FirebasePrivateChatModel)
}
