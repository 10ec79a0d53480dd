/*
 * Holds one friend request's two profile ids, its starter and its acceptance flag.
 */
package com.synoria.datemyfriend.models.friends

data class FriendRequestResponseModel
    (val userProfileId: String, val friendProfileId: String, val startedBy: String, val isAccepted: Boolean)
