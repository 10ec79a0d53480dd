/*
 * Decides whether a back arrow should be shown for the currently visible fragment by checking its
 * type against a fixed set of fragment classes, returning true only for those screens.
 */
package com.synoria.datemyfriend.ui.navigation

import androidx.fragment.app.Fragment
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.chat.friends.addnewfriend.SearchFriendsFromChatListFragment
import com.synoria.datemyfriend.ui.friends.SearchFriendsFragment
import com.synoria.datemyfriend.ui.profile.EditPersonalInfoContainerFragment
import com.synoria.datemyfriend.ui.profile.EditProfileContainerFragment
import com.synoria.datemyfriend.ui.profile.WingmanProfileFragment
import com.synoria.datemyfriend.ui.profile.dater.DaterProfileParentFragment
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment

object BackArrowManager {
    /**
     * Condition to display back arrow for the visible fragment
     * @param visibleFragment
     */
    fun displayBackArrow(visibleFragment: Fragment?): Boolean {
        // A null fragment always yields false. Because `is` also matches subclasses, a fragment
        // extending any listed class gets the arrow too, so adding a screen means adding one more
        // `is` check here.
        return visibleFragment != null && (visibleFragment is SearchFriendsFragment
                || visibleFragment is SearchFriendsFromChatListFragment
                || visibleFragment is EditProfileContainerFragment
                || visibleFragment is EditPersonalInfoContainerFragment
                || visibleFragment is ChatFragment
                || visibleFragment is DaterProfileParentFragment
                || visibleFragment is WingmanProfileFragment
                || visibleFragment is DaterProfileTabFragment)
    }
}
