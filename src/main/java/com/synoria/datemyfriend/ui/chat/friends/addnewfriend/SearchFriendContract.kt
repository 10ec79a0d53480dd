/*
 * Defines the two-way contract for searching users and sending friend requests: the presenter
 * takes search text or selected ids, and reports results or error messages back through the view
 * callbacks.
 */
package com.synoria.datemyfriend.ui.chat.friends.addnewfriend

import com.synoria.datemyfriend.models.friends.FriendshipModel

import java.util.ArrayList

/**
 * Contract between the friend search view and its presenter.
 */
interface SearchFriendContract{
    interface View{
        fun onInviteSent()
        fun onInviteSentError(message: String)
        fun processResultUsers(userList: List<FriendshipModel>)
        fun processResultUsersError(message: String)
    }

    interface Presenter{
        fun disposeResources()
        fun sendFriendRequests(selectedAccountIds: ArrayList<String>, message: String)
        fun loadUsers(textToSearch: CharSequence)
    }
}
