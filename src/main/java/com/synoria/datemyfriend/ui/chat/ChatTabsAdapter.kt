package com.synoria.datemyfriend.ui.chat

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.ui.chat.dater.ChatDaterTabFragment
import com.synoria.datemyfriend.ui.chat.friends.ChatFriendsTabFragment
import com.synoria.datemyfriend.ui.chat.wingmen.ChatWingmenTabFragment

/**
 * Tab order is the insertion order of tabFragments: dates, wingmen, friends for daters, otherwise
 * wingmen, friends. The badge indexes in ChatFragmentMainLayout depend on this order.
 */
class ChatTabsAdapter(
        fm: FragmentManager,
        private val context: Context,
        userFireBaseId: String,
        activityBadgeHandler: (NotificationType, Boolean) -> Unit = { _, _ -> }) : FragmentPagerAdapter(fm) {

    // Read once per adapter. The fragment builds a new adapter on each resume.
    val isDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)

    private val friendsFragment: Fragment = ChatFriendsTabFragment
            .newInstance(userFireBaseId, activityBadgeHandler)
    private val wingmenFragment: Fragment = ChatWingmenTabFragment
            .newInstance(userFireBaseId, activityBadgeHandler)
    private val daterFragment: Fragment? = if (isDater) ChatDaterTabFragment
            .newInstance(userFireBaseId, activityBadgeHandler) else null

    // Keys are the localized tab labels, so they must differ; equal labels would collapse entries
    // and drop a tab. daterFragment!! is reached only when isDater is true, where it is non-null.
    private val tabFragments: Map<String, Fragment> = if (isDater) mapOf(
        context.getString(R.string.chat_dates_label) to daterFragment!!,
        context.getString(R.string.chat_wingmen_label) to wingmenFragment,
        context.getString(R.string.chat_friends_label) to friendsFragment
    ) else mapOf(
        context.getString(R.string.chat_wingmen_label) to wingmenFragment,
        context.getString(R.string.chat_friends_label) to friendsFragment
    )

    override fun getCount() = tabFragments.size

    // elementAt follows mapOf's insertion order, so position 0 is the first pair listed.
    override fun getItem(position: Int) = tabFragments.values.elementAt(position)

    override fun getPageTitle(position: Int) = tabFragments.keys.elementAt(position)

}
