package com.synoria.datemyfriend.ui.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.chat.friends.addnewfriend.SearchFriendsFromChatListFragment
import com.synoria.datemyfriend.ui.friends.FacebookFriendsFragment
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.chat_fragment_main_layout2.*

class ChatFragmentMainLayout : BaseFragment() {

    private var tabsAdapter: ChatTabsAdapter? = null

    // Both this and isFbAuth are read once, when the fragment is constructed. A later change in
    // preferences is not seen until a new instance is made.
    val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

    val isFbAuth = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, false)

    // Reloaded from preferences on every configLayoutFragments call, so it follows the stored
    // value at each resume or refresh.
    private var firebaseUid = ""

    // One instance is kept and handed to navigation every time the DMF search entry is picked.
    private var searchFriendsFragment = SearchFriendsFromChatListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.chat_fragment_main_layout2, container, false)

    // Any item from add_friends_menu opens the sheet. Facebook-authenticated users get a separate
    // sheet menu.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        BottomSheet.Builder(context, R.style.New_BottomSheet_StyleDialog)
                .sheet(if (isFbAuth) R.menu.search_or_invite_fb_menu else R.menu.search_or_invite_menu)
                .listener { _, which -> handleSheetSelection(which) }.show()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Tabs are rebuilt on every resume, so changes to the dater flag or the Firebase uid made
        // elsewhere take effect here.
        configLayoutFragments()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeContainer.setColorSchemeResources(R.color.colorPrimary)
        swipeContainer.setOnRefreshListener { handleRefresh() }
    }

    override fun shouldShowMenuItems() = true

    // Ids that are not listed here are ignored.
    private fun handleSheetSelection(which: Int) {
        when (which) {
            R.id.inviteFriends -> shareInviteLink()
            R.id.searchFriendsDMF -> {
                navigationManager?.replaceCurrentTabFragment(searchFriendsFragment, true)

            }
            R.id.searchFriendsFacebook -> {
                navigationManager?.replaceCurrentTabFragment(FacebookFriendsFragment(), true)
            }
        }
    }

    private fun handleRefresh() {
        configLayoutFragments()
    }

    // Passed to every tab fragment through the adapter. It routes each chat type to its tab badge.
    fun handleNotificationBadge(type: NotificationType, newStatus: Boolean) {
        when (type) {
            NotificationType.NEWMESSAGEMATCHCHAT -> when (newStatus) {
                true -> showMatchChatBadge()
                false -> hideMatchChatBadge()
            }
            NotificationType.NEWMESSAGEWINGMANCHAT -> when (newStatus) {
                true -> showWingmanChatBadge()
                false -> hideWingmanChatBadge()
            }
            NotificationType.NEWMESSAGEFRIENDCHAT -> when (newStatus) {
                true -> showFriendChatBadge()
                false -> hideFriendChatBadge()
            }
        }
    }

    // Builds a fresh adapter and fresh tab fragments each time. It runs on resume and on
    // pull-to-refresh. context!! throws if this is called while detached.
    fun configLayoutFragments() {
        swipeContainer.isRefreshing = true
        firebaseUid = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
        tabsAdapter = ChatTabsAdapter(childFragmentManager, context!!,firebaseUid,
                { notificationType: NotificationType, newStatus: Boolean -> handleNotificationBadge(notificationType, newStatus) })
        // Two pages stay alive on each side, so with at most three tabs every tab fragment stays
        // created and can keep reporting badge changes.
        chat_main_view_pager.offscreenPageLimit = 2
        chat_main_view_pager.adapter = tabsAdapter
        chat_main_tab_layout.setupWithViewPager(chat_main_view_pager)
        // The badge methods look up R.id.badge in this custom view. A tab without it is skipped by
        // those methods.
        chat_main_tab_layout.getTabAt(0)?.setCustomView(R.layout.badged_tab)
        chat_main_tab_layout.getTabAt(1)?.setCustomView(R.layout.badged_tab)
        if (chat_main_tab_layout.tabCount == 3)
            chat_main_tab_layout.getTabAt(2)?.setCustomView(R.layout.badged_tab)

        val friendsLabel = context?.getString(R.string.chat_friends_label)
        chat_main_tab_layout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(chat_main_view_pager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                // Compares against the same string resource the adapter uses as the page title, so
                // the menu is shown only on the friends tab.
                if(tab.text == friendsLabel) {
                    setHasOptionsMenu(true)
                } else {
                    setHasOptionsMenu(false)
                }
            }
        })
        // The listener is not called for the tab already selected, so its menu is set here.
        setHasOptionsMenu(chat_main_tab_layout.getTabAt(chat_main_tab_layout.selectedTabPosition)?.text == friendsLabel)

        // Set within the same synchronous call, so the spinner clears as soon as setup returns.
        swipeContainer.isRefreshing = false
    }

    fun hideMatchChatBadge() {
        // The null checks make this a no-op when the view is gone or the tab has no custom view
        // yet.
        if (chat_main_tab_layout != null && chat_main_tab_layout.getTabAt(0) != null && chat_main_tab_layout.getTabAt(0)!!.customView != null) {
            val v = chat_main_tab_layout.getTabAt(0)!!.customView
            val tv = v!!.findViewById<TextView>(R.id.badge)
            tv.visibility = View.GONE
        }
    }

    fun hideFriendChatBadge() {
        if (chat_main_tab_layout != null) {
            // The friends tab is the last one: third when the dates tab is shown, second otherwise
            val index = if (chat_main_tab_layout?.tabCount == 3) 2 else 1
            if (chat_main_tab_layout.getTabAt(index) != null && chat_main_tab_layout.getTabAt(index)!!.customView != null) {
                val v = chat_main_tab_layout.getTabAt(index)!!.customView
                val tv = v!!.findViewById<TextView>(R.id.badge)
                tv.visibility = View.GONE
            }
        }
    }

    fun hideWingmanChatBadge() {
        if (chat_main_tab_layout != null) {
            // Without the dates tab the wingmen tab comes first
            val index = if (chat_main_tab_layout?.tabCount == 2) 0 else 1
            if (chat_main_tab_layout.getTabAt(index) != null && chat_main_tab_layout.getTabAt(index)!!.customView != null) {
                val v = chat_main_tab_layout.getTabAt(index)!!.customView
                val tv = v!!.findViewById<TextView>(R.id.badge)
                tv.visibility = View.GONE
            }
        }
    }

    fun shareInviteLink() {
        // A blank profile id falls back to the store link. Otherwise the id is appended to the
        // invite link as is, without URL encoding.
        val appURL = if (accountProfileId.isBlank())
            "https://store.example/app/id0000000000"
        else "https://invite.example/invite?id=" + accountProfileId
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_extra_text, appURL))
        // The chooser is shown every time, even when the user has a default share app.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_link_title)))
    }

    fun showMatchChatBadge() {
        if (chat_main_tab_layout != null && chat_main_tab_layout.getTabAt(0) != null && chat_main_tab_layout.getTabAt(0)!!.customView != null) {
            val v = chat_main_tab_layout.getTabAt(0)!!.customView
            val tv = v!!.findViewById<TextView>(R.id.badge)
            tv.visibility = View.VISIBLE
        }
    }

    fun showFriendChatBadge() {
        if (chat_main_tab_layout != null) {
            // Same index rule as hideFriendChatBadge.
            val index = if (chat_main_tab_layout?.tabCount == 3) 2 else 1
            if (chat_main_tab_layout.getTabAt(index) != null && chat_main_tab_layout.getTabAt(index)!!.customView != null) {
                val v = chat_main_tab_layout.getTabAt(index)!!.customView
                val tv = v!!.findViewById<TextView>(R.id.badge)
                tv.visibility = View.VISIBLE
            }
        }
    }

    fun showWingmanChatBadge() {
        if (chat_main_tab_layout != null) {
            // Same index rule as hideWingmanChatBadge.
            val index = if (chat_main_tab_layout?.tabCount == 2) 0 else 1
            if (chat_main_tab_layout.getTabAt(index) != null && chat_main_tab_layout.getTabAt(index)!!.customView != null) {
                val v = chat_main_tab_layout.getTabAt(index)!!.customView
                val tv = v!!.findViewById<TextView>(R.id.badge)
                tv.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        fun newInstance() = ChatFragmentMainLayout()
    }


}
