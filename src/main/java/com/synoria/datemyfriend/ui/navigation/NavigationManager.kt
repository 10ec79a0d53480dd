/*
 * Declares the navigation operations a host offers to screens: switching tabs, opening a friend
 * profile or chat room, handling back, and reading or replacing the current tab's fragment.
 */
package com.synoria.datemyfriend.ui.navigation

import androidx.fragment.app.Fragment
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.ui.home.TabType

interface NavigationManager {

    fun goToFriendsTab()
    fun goToChatListTab()
    fun showFriendProfileFragment(friendModel: FriendModel)
    fun openChatRoom(chatId: String, isPrivate: Boolean, senderUID : String,countMessageUnread: Int)

    fun onBackPressed()

    fun currentTab(): TabType

    /**
     * Nullable, matching the nullable argument that BackArrowManager.displayBackArrow accepts.
     */
    fun getVisibleFragment(): Fragment?

    fun replaceCurrentTabFragment(fragment: Fragment, addToBackStack: Boolean)

}
