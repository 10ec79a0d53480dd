/*
 * Shows the wingman side of the chat tab: a horizontal carousel of joinable chats and a vertical
 * list of open chats, each filled when the presenter calls back through the contract's View
 * methods. onViewCreated must run first, because it builds both presenters, reads the user id from
 * the arguments, puts the MultiStateView into its loading state and requests both lists. A tap in
 * the list opens that chat, while a tap in the carousel opens a join dialog and marks the chat
 * visited. Two companion flags, shared by every instance, are OR-ed to decide whether the
 * activity's badge is visible.
 */
package com.synoria.datemyfriend.ui.chat.wingmen

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.runOnUiThread
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.chat.InjectObject
import com.synoria.datemyfriend.ui.chat.NotificationType
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.chat.dater.listopenchats.OpenChatsWingmenViewAdapter
import com.synoria.datemyfriend.ui.chat.wingmen.carouseljoinablechats.CarouselJoinableChatViewAdapter
import com.synoria.datemyfriend.ui.home.badgenotifications.BadgeNotificationPresenter
import com.kennyc.view.MultiStateView

class ChatWingmenTabFragment : BaseFragment(), WingmenChatContract.View {

    /**
     * Objeto o instancia de la clase que controla el ESTADO de los elementos dentro del barra de navegación
     * se utiliza para realizar actualziaciones en el badge del menú de Chat (Opción de navegación para las charlas de amigos Wingmen)
     */
    private lateinit var badgeNotificationPresenter: BadgeNotificationPresenter

    /**
     * The badge shows if either flag is set; for example, carousel false and unread true gives
     * visible = true.
     */
    override fun updateActivityBadge() {
        updateActivityBadge.invoke(
            NotificationType.NEWMESSAGEWINGMANCHAT,
            (displayActivityBadgeByCarousel || displayActivityBadgeByMessagesUnread)
        )
    }

    /**
     * Kept after instanceOpenWingmanChats so updateChatList can push new last messages; it is null
     * until then, and updateChatList asserts it non-null.
     */
    var recyclerViewOpenChats: OpenChatsWingmenViewAdapter? = null
    /**
     * Set only when a non-empty joinable list arrives; while it is null, updateJoinableChatList
     * does nothing.
     */
    var recyclerViewCarouselChats: CarouselJoinableChatViewAdapter? = null
    /**
     * Given to the open-chats adapter; a tap navigates straight to that chat with no confirmation.
     */
    val openWingmenChatItemListener: JoinableChatItemListener = object : JoinableChatItemListener {
        override fun onItemClick(clickedItem: FirebaseChatModel) {
            openJoinableChat(clickedItem)
        }
    }
    /**
     * Spinner inside the MultiStateView's loading view, looked up in onViewCreated.
     */
    var progressBar: ProgressBar? = null
    /**
     * Given to the carousel adapter; a tap asks for confirmation before joining.
     */
    val ongoingJoinableChatItemListener: OngoingJoinableChatItemListener =
        object : OngoingJoinableChatItemListener {
            override fun onItemClick(clickedItem: FirebaseJoinableChatModel) {
                showJoinChatDialog(clickedItem)
            }
        }


    /**
     * The badge flags live in the companion, so they are shared by all instances and outlive any
     * single fragment.
     */
    companion object {
        var displayActivityBadgeByMessagesUnread = false
        var displayActivityBadgeByCarousel = false

        /**
         * The user id goes into the arguments, where onViewCreated reads it and asserts it
         * non-null. The badge callback is set on the instance, not in the bundle, so a fragment
         * the system recreates gets the default no-op callback.
         */
        fun newInstance(
            userFireBaseId: String,
            onComplete: (notificationType: NotificationType, visible: Boolean) -> Unit = { _, _ -> }
        ): ChatWingmenTabFragment {
            val fragment = ChatWingmenTabFragment()
            val args = Bundle()
            fragment.updateActivityBadge = onComplete
            args.putString(Constants.PARAM_USER_ID, userFireBaseId)
            fragment.arguments = args

            return fragment
        }

    }

    /**
     * Created in onViewCreated; the View callbacks and click handlers use it, so none of them may
     * run before then.
     */
    lateinit var wingmenChatPresenter: WingmenChatPresenter

    /**
    * Callback  opcional para el Badged de la opción de navegación  dentro de la barra del menú de navegación
    * Callback (NotificationType, visible:Boolean)
    * Esto knotifica a la actividad para actualizar el estado de Badge, siendo Visble o no
    */
    var updateActivityBadge: (NotificationType, Boolean) -> Unit = { _, _ -> }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.chat_wingmen_tab_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter gets this fragment as its View, so its results come back through the
        // contract methods below.
        wingmenChatPresenter = WingmenChatPresenter(
            InjectObject.provideChatService(),
            this
        )
        // Used only by updateBadgeNavigationBar.
        this.badgeNotificationPresenter = BadgeNotificationPresenter(InjectObject.provideBadgesService(),null)
        val args = this.arguments
        val userFireBaseId = args?.getString(Constants.PARAM_USER_ID)
        // Throws if the fragment was not built through newInstance, since the id argument would
        // then be missing.
        wingmenChatPresenter.accountProfileId = userFireBaseId!!
        // The loading state is set before both requests, so content appears only once
        // instanceOpenWingmanChats switches the state.
        val progressView = this.view!!.findViewById<MultiStateView>(R.id.multiStateViewWingmenTab)
            .getView(MultiStateView.VIEW_STATE_LOADING)
        this.view!!.findViewById<MultiStateView>(R.id.multiStateViewWingmenTab)
            .setViewState(MultiStateView.VIEW_STATE_LOADING)
        progressBar = progressView!!.findViewById(R.id.progressBarLoading)
        runOnUiThread {
             progressBar?.show()
        }
        // Two separate requests whose callbacks can arrive in either order, which is why each
        // non-empty branch clears the empty layout and shows the scroll view itself.
        wingmenChatPresenter.getJoinableChats()
        wingmenChatPresenter.getWingmenChatsOpen()
    }

    /**
     * Instanciar la lista con las charlas abiertas de los Hermanos Amigos
     * @param openWingmanChats
     */
    override fun instanceOpenWingmanChats(openWingmanChats: ArrayList<FirebaseChatModel>) {
        val layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false)
        val recycleViewOpenChats = view!!.findViewById<RecyclerView>(R.id.openChatsWingmenRecicleView)
        // For an empty list, the label is hidden and the background tinted, but an empty adapter
        // is still attached below so later updates have a target.
        if ( openWingmanChats.isEmpty() ) {
            view!!.findViewById<TextView>(R.id.open_wingmen_chat_label).visibility = View.GONE
            view!!.findViewById<NestedScrollView>(R.id.scroll_view_wingmen_chats)?.setBackgroundColor(
                ContextCompat.getColor(view!!.context, R.color.chat_bacground_empty))
        }else {
            // A chat counts as unread when its badge is 1 or more; for example, badges [0, 2, 0]
            // keep one chat and set the flag to true.
            val chatsByNotification =   openWingmanChats.filter { chatFirebaseModel -> chatFirebaseModel.badge  >= 1 }
            displayActivityBadgeByMessagesUnread =  chatsByNotification.isNotEmpty()
            this.updateActivityBadge()
            // Removes the empty-state views once there is something to show.
            view!!.findViewById<MultiStateView>(R.id.multiStateViewWingmenTab).getView(MultiStateView.VIEW_STATE_CONTENT)?.let {
                it.findViewById<LinearLayout>(R.id.empty_wingmen_layout)?.let {
                    it.removeAllViews()
                }
            }
            view!!.findViewById<NestedScrollView>(R.id.scroll_view_wingmen_chats).visibility = View.VISIBLE

            val itemDecorator =  DividerItemDecoration(activity!!.baseContext, DividerItemDecoration.VERTICAL)
            itemDecorator.setDrawable(ContextCompat.getDrawable(activity!!.baseContext, R.drawable.friends_divider)!!)

            recycleViewOpenChats?.addItemDecoration(itemDecorator)
        }
        // The adapter is built from the same list in both branches, then stored for
        // updateChatList.
        val openChatsAdapter =  OpenChatsWingmenViewAdapter(view!!.context, openWingmanChats,this.openWingmenChatItemListener)
        recycleViewOpenChats.layoutManager = layoutManager
        recycleViewOpenChats.adapter = openChatsAdapter
        this.recyclerViewOpenChats = openChatsAdapter
        // Switches to content even for an empty list; the carousel callback never changes the
        // state, so only this call ends the loading view.
        view!!.findViewById<MultiStateView>(R.id.multiStateViewWingmenTab)
            .setViewState(MultiStateView.VIEW_STATE_CONTENT)
    }

    override fun showError(message: String) {
        Toast.makeText(activity, message,  Toast.LENGTH_LONG).show()
    }

    override fun instanceCarouselJoinableChats(joinableChats: ArrayList<FirebaseJoinableChatModel>) {
       // An empty list hides the whole carousel section and leaves recyclerViewCarouselChats null.
       if ( joinableChats.isEmpty())  {
           view!!.findViewById<LinearLayout>(R.id.newJoinableChatsLayout)?.visibility = View.GONE

       } else {
           view!!.findViewById<MultiStateView>(R.id.multiStateViewWingmenTab).getView(MultiStateView.VIEW_STATE_CONTENT)?.let {
               it.findViewById<LinearLayout>(R.id.empty_wingmen_layout)?.removeAllViews()
           }
           view!!.findViewById<NestedScrollView>(R.id.scroll_view_wingmen_chats).visibility = View.VISIBLE
           val layoutManager = LinearLayoutManager(context,LinearLayout.HORIZONTAL, false)
           val recyclerViewJoinableChats = view!!.findViewById<RecyclerView>(R.id.chatWingmenRecicleView)
           recyclerViewJoinableChats.layoutManager = layoutManager
           val carouselAdapter =  CarouselJoinableChatViewAdapter(view!!.context, joinableChats, this.ongoingJoinableChatItemListener)
           recyclerViewJoinableChats.adapter =  carouselAdapter
           this.recyclerViewCarouselChats = carouselAdapter
           // Refreshes the navigation badge from local values once the carousel is populated.
           this.updateBadgeNavigationBar()
       }
    }

    /**
     * Regresa al fragmento para que controle la navegación por pestaña
     * @param clickedChat
     */
    override fun openJoinableChat(clickedChat: FirebaseChatModel) {
        // Replaces the current tab's fragment with the chat screen; if navigationManager is null,
        // nothing happens.
        this.navigationManager?.replaceCurrentTabFragment(ChatFragment.newInstance(clickedChat.firebaseId, false, "", false, "", 1), true )
    }


    /**
     * Mostrar el cuado de diálogo para unirse al  chat rápido de Wingmen
     * @param clickedItem FirebaseJoinableChatModel Item associado
     */
    private fun showJoinChatDialog(clickedItem: FirebaseJoinableChatModel) {
        // The dialog does not block: show() returns at once, so the chat is marked visited and the
        // badge refreshed even if the user then cancels.
        AlertDialog.Builder(context)
            .setMessage(R.string.ask_for_join_chat)
            .setPositiveButton(R.string.dialog_join_option)  { _, _ ->
                wingmenChatPresenter.startJoinableChat(clickedItem)
            }
            .setNegativeButton(R.string.dialog_response_cancel, null)
            .show()
        wingmenChatPresenter.markJoinableChatAsVisited(clickedItem.chatId)
        this.updateBadgeNavigationBar()
    }


    override fun startJoinableChat(clickedChat: FirebaseJoinableChatModel) {
        // Called by the presenter after a confirmed join; unlike openJoinableChat, it passes the
        // chat's clan and a true flag.
        this.navigationManager?.replaceCurrentTabFragment(ChatFragment.newInstance(clickedChat.chatId, false, "", true, clickedChat.clan), true )
    }

    override fun updateJoinableChatList(joinableChatList: ArrayList<FirebaseJoinableChatModel>) {
        recyclerViewCarouselChats?.updateList(joinableChatList)
    }

    fun updateBadgeNavigationBar() {
       // Needs onViewCreated to have run first, since badgeNotificationPresenter is lateinit.
       this.badgeNotificationPresenter.updateValueFromLocal()
    }

    /**
     * Actualizar la lista de  chats
     * @param wingmenChats  Lista de chats
     */
    override fun updateChatList(wingmenChats: ArrayList<FirebaseChatModel>) {
        // Uses the same badge ≥ 1 rule as instanceOpenWingmanChats; if every badge is 0, the flag
        // is cleared and the badge hides unless the carousel flag is set.
        val chatsByNotification =   wingmenChats.filter { chatFirebaseModel -> chatFirebaseModel.badge  >= 1 }
        ChatWingmenTabFragment.displayActivityBadgeByMessagesUnread = chatsByNotification.isNotEmpty()
        // Throws if this arrives before instanceOpenWingmanChats has set the adapter.
        this.recyclerViewOpenChats!!.updateLastMessage(wingmenChats)
        this.updateActivityBadge()
    }

}
