/*
 * Connects the friends tab to FriendsChatPresenter. onViewCreated shows the loading state, builds
 * the presenter with the user id argument and starts the load, and the presenter answers through
 * FriendsChatContract.View. The first non-empty list builds the RecyclerView and its adapter.
 * Later lists go to that adapter, or build it if none exists yet. Every list also recomputes the
 * tab badge from the unread counts, and a tap opens the private chat in the current tab.
 */
package com.synoria.datemyfriend.ui.chat.friends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.chat.InjectObject
import com.synoria.datemyfriend.ui.chat.NotificationType
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.kennyc.view.MultiStateView

/**
 * The friends tab of the chat screen: the private chats with friends, newest first.
 */
class ChatFriendsTabFragment : BaseFragment(), FriendsChatContract.View, FriendsChatItemListener {

    companion object {
        fun newInstance(
            userFireBaseId: String,
            onComplete: (notificationType: NotificationType, visible: Boolean) -> Unit = { _, _ -> }
        ): ChatFriendsTabFragment {
            val fragment = ChatFriendsTabFragment()
            // Kept on the instance like ChatWingmenTabFragment's; a recreated fragment gets the no-op.
            fragment.updateActivityBadge = onComplete
            fragment.arguments = Bundle().apply { putString(Constants.PARAM_USER_ID, userFireBaseId) }
            return fragment
        }
    }

    /**
     * Shows or hides the friends tab badge of the chat screen.
     */
    var updateActivityBadge: (NotificationType, Boolean) -> Unit = { _, _ -> }

    lateinit var friendsChatPresenter: FriendsChatPresenter

    /**
     * Null until a non-empty list is shown; an empty first list shows the empty state instead.
     */
    private var friendsChatAdapter: FriendsChatViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.chat_friends_tab_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared so that, on a recreated view, updates do not reach the adapter of the destroyed
        // RecyclerView before a new list is built.
        friendsChatAdapter = null
        multiStateView()?.viewState = MultiStateView.VIEW_STATE_LOADING
        friendsChatPresenter = FriendsChatPresenter(InjectObject.provideChatService(), this)
        // The !! requires the user id argument that newInstance puts there.
        friendsChatPresenter.setUserID(arguments?.getString(Constants.PARAM_USER_ID)!!)
        friendsChatPresenter.getFriendsChatsOpen()
    }

    override fun onDestroyView() {
        // The presenter of a new view starts its own listeners.
        FriendsChatPresenter.stopListeners()
        super.onDestroyView()
    }

    private fun multiStateView(): MultiStateView? = view?.findViewById(R.id.multiStateViewFriendsTab)

    override fun instanceFriendsChats(friendsChats: ArrayList<FirebasePrivateChatModel>) {
        // Answers arrive asynchronously. With the view gone, neither the badge nor the list is
        // touched.
        val view = view ?: return
        // Placed before the empty check, so an empty list still hides the badge.
        updateBadge(friendsChats)
        if (friendsChats.isEmpty()) {
            multiStateView()?.viewState = MultiStateView.VIEW_STATE_EMPTY
            return
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.friendsChatsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val itemDecorator = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)
        itemDecorator.setDrawable(ContextCompat.getDrawable(view.context, R.drawable.friends_divider)!!)
        recyclerView.addItemDecoration(itemDecorator)
        friendsChatAdapter = FriendsChatViewAdapter(view.context, friendsChats, this)
        recyclerView.adapter = friendsChatAdapter
        multiStateView()?.viewState = MultiStateView.VIEW_STATE_CONTENT
    }

    override fun updateChatList(friendsChats: ArrayList<FirebasePrivateChatModel>) {
        updateBadge(friendsChats)
        // With no adapter yet, e.g. after an empty first list, the list is built through
        // instanceFriendsChats instead, which updates the badge again with the same value.
        friendsChatAdapter?.updateLastMessage(friendsChats) ?: instanceFriendsChats(friendsChats)
    }

    /**
     * Opens the private chat with the tapped friend and clears its "new friend" highlight.
     */
    override fun onItemClick(clickedItem: FirebasePrivateChatModel) {
        // == true treats a null flag as not highlighted, so the presenter is called only when the
        // flag is set.
        if (clickedItem.highlight_new_friend == true) {
            friendsChatPresenter.updateHighlightNewFriend(clickedItem.userUID)
        }
        navigationManager?.replaceCurrentTabFragment(
            ChatFragment.newInstance(clickedItem.chatId, true, clickedItem.userUID, countMessageUnread = clickedItem.badge),
            true
        )
    }

    private fun updateBadge(friendsChats: List<FirebasePrivateChatModel>) {
        // The badge is visible while any chat has an unread message. For example, badges 0 and 2
        // show it, and all zeros hide it.
        updateActivityBadge(NotificationType.NEWMESSAGEFRIENDCHAT, friendsChats.any { it.badge >= 1 })
    }
}
