/*
 * Connects the dater's tab to DaterChatPresenter. onViewCreated shows the loading state, builds
 * the presenter with the user id argument and starts the load, and the presenter answers through
 * DaterChatContract.View. instanceDaterChats builds both lists on each load and keeps their
 * adapters. Later update calls only hand new data to those adapters. A tap replaces the current
 * tab with a profile or a chat, and the presenter's listeners stop when the view is destroyed.
 */
package com.synoria.datemyfriend.ui.chat.dater

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.chat.InjectObject
import com.synoria.datemyfriend.ui.chat.NotificationType
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.chat.dater.listopenchats.OpenChatsWingmenViewAdapter
import com.synoria.datemyfriend.ui.chat.wingmen.JoinableChatItemListener
import com.synoria.datemyfriend.ui.home.badgenotifications.BadgeNotificationPresenter
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.kennyc.view.MultiStateView

/**
 * The dates tab of the chat screen, shown to daters only: the matches their wingmen are talking
 * about, and the open chats with their dates.
 */
class ChatDaterTabFragment : BaseFragment(), DaterChatContract.View {

    companion object {
        fun newInstance(
            userFireBaseId: String,
            onComplete: (notificationType: NotificationType, visible: Boolean) -> Unit = { _, _ -> }
        ): ChatDaterTabFragment {
            val fragment = ChatDaterTabFragment()
            // Kept on the instance like ChatWingmenTabFragment's; a recreated fragment gets the no-op.
            fragment.updateActivityBadge = onComplete
            // onViewCreated reads this id back with !!, so the fragment has to be built through
            // newInstance or be given the same argument.
            fragment.arguments = Bundle().apply { putString(Constants.PARAM_USER_ID, userFireBaseId) }
            return fragment
        }
    }

    /**
     * Shows or hides the dates tab badge of the chat screen.
     */
    var updateActivityBadge: (NotificationType, Boolean) -> Unit = { _, _ -> }

    /**
     * Created in onViewCreated. The row listeners call it, and rows exist only after that.
     */
    lateinit var daterChatPresenter: DaterChatPresenter
    private lateinit var badgeNotificationPresenter: BadgeNotificationPresenter
    /**
     * Both stay null until a load with at least one chat is shown, so update calls before then do
     * nothing.
     */
    private var oncomingMatchesAdapter: OpenChatsWingmenViewAdapter? = null
    private var openChatsAdapter: OpenChatsWingmenViewAdapter? = null

    /**
     * A match under discussion is not open to the dater, so a tap marks it visited and shows the
     * match's profile.
     */
    private val oncomingMatchListener = object : JoinableChatItemListener {
        override fun onItemClick(clickedItem: FirebaseChatModel) {
            // Marked first, so the presenter re-sorts the list and updates the badges before the
            // profile replaces this tab.
            daterChatPresenter.markMatchAsVisited(clickedItem.firebaseId)
            val userFireBaseId = arguments?.getString(Constants.PARAM_USER_ID)
            // The user may be on either side of the chat. If matchUID differs from the user's id,
            // e.g. "u2" against "u1", the match's profile opens; otherwise the dater's profile
            // opens.
            val matchProfileId = if (clickedItem.matchUID != userFireBaseId) clickedItem.matchAccountProfileId
                else clickedItem.daterAccountProfileId
            navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(matchProfileId, ProfileType.MATCH), true)
        }
    }

    private val openChatListener = object : JoinableChatItemListener {
        override fun onItemClick(clickedItem: FirebaseChatModel) {
            navigationManager?.replaceCurrentTabFragment(
                ChatFragment.newInstance(clickedItem.firebaseId, false, countMessageUnread = clickedItem.badge), true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.chat_dater_tab_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        multiStateView()?.viewState = MultiStateView.VIEW_STATE_LOADING
        badgeNotificationPresenter = BadgeNotificationPresenter(InjectObject.provideBadgesService(), null)
        daterChatPresenter = DaterChatPresenter(InjectObject.provideChatService(), this)
        daterChatPresenter.userFireBaseId = arguments?.getString(Constants.PARAM_USER_ID)!!
        daterChatPresenter.getDaterChats()
    }

    override fun onDestroyView() {
        // The presenter of a new view starts its own listeners.
        DaterChatPresenter.stopListeners()
        super.onDestroyView()
    }

    private fun multiStateView(): MultiStateView? = view?.findViewById(R.id.multiStateViewDaterTab)

    override fun instanceDaterChats(oncomingMatches: ArrayList<FirebaseChatModel>, openChats: ArrayList<FirebaseChatModel>) {
        // The presenter answers asynchronously, so the view may be gone by then, and the result is
        // dropped.
        val view = view ?: return
        // Only two empty lists show the empty state. When just one list is empty, showList hides
        // that section alone.
        if (oncomingMatches.isEmpty() && openChats.isEmpty()) {
            multiStateView()?.viewState = MultiStateView.VIEW_STATE_EMPTY
            return
        }
        oncomingMatchesAdapter = showList(view, R.id.onCommingMatchesLabel, R.id.onCommingMatchesRecyclerView,
            oncomingMatches, oncomingMatchListener)
        openChatsAdapter = showList(view, R.id.openDaterChatsLabel, R.id.openDaterChatsRecyclerView,
            openChats, openChatListener)
        multiStateView()?.viewState = MultiStateView.VIEW_STATE_CONTENT
    }

    /**
     * An empty section is hidden with its label.
     */
    private fun showList(view: View, labelId: Int, listId: Int, chats: ArrayList<FirebaseChatModel>,
                         listener: JoinableChatItemListener): OpenChatsWingmenViewAdapter {
        val visibility = if (chats.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<TextView>(labelId).visibility = visibility
        val recyclerView = view.findViewById<RecyclerView>(listId)
        recyclerView.visibility = visibility
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter keeps the presenter's own list. Each load sets a new adapter and layout
        // manager in place of the old ones.
        val adapter = OpenChatsWingmenViewAdapter(view.context, chats, listener)
        recyclerView.adapter = adapter
        return adapter
    }

    override fun updateOncomingMatches(oncomingMatches: ArrayList<FirebaseChatModel>) {
        oncomingMatchesAdapter?.updateLastMessage(oncomingMatches)
    }

    override fun updateChatList(openChats: ArrayList<FirebaseChatModel>) {
        openChatsAdapter?.updateLastMessage(openChats)
    }

    /**
     * Also refreshes the chat badge of the navigation bar, which counts the matches not visited.
     */
    override fun updateActivityBadge(visible: Boolean) {
        // This calls the two-argument property of the same name, not this contract method, so the
        // dates tab badge of the chat screen follows visible.
        updateActivityBadge.invoke(NotificationType.NEWMESSAGEMATCHCHAT, visible)
        // Runs after the presenter has stored a new count of matches not visited.
        badgeNotificationPresenter.updateValueFromLocal()
    }
}
