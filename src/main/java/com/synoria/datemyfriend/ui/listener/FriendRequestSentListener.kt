package com.synoria.datemyfriend.ui.listener

interface FriendRequestSentListener {

    /**
     * Called when a friend request is successfully sent.
     */
    fun onRequestSent()

}
