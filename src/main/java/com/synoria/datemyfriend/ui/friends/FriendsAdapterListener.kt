package com.synoria.datemyfriend.ui.friends

import android.content.Context

import com.synoria.datemyfriend.models.friends.FriendModel

/**
 * Host of the friends list; receives row actions from FriendsAdapter.
 */
interface FriendsAdapterListener {
    /**
     * May be null; string lookups and toasts built from it then get null.
     */
    fun getContext(): Context?

    /**
     * React to click on a friend.
     */
    fun onItemClick(friendModel: FriendModel)

    /**
     * Show the profile of the given user.
     */
    fun onViewProfile(friendModel: FriendModel)

    /**
     * Update the navigation badge when a pending friend request is opened.
     */
    fun updateNavegationBadge(friendModel: FriendModel)

    /**
     * Set view to the empty state
     */
    fun showEmptyState()
}
