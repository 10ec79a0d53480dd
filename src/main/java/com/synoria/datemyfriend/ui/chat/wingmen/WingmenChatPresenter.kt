/*
 * Presents the wingmen chat screen: it loads joinable chats and open wingmen chats through the
 * chat use case, and it updates the open chats when new real-time messages arrive. A joinable chat
 * counts as visited when its id appears in a comma-separated shared-preferences string. Unvisited
 * chats are highlighted and sorted first, and their count is saved to preferences and drives the
 * activity badge. Each open chat gets its own real-time controller, kept in a companion list that
 * all instances share, and this presenter listens to every controller. `accountProfileId` must be
 * set before `getJoinableChats` or `startJoinableChat` runs, because both read it with `!!`.
 */
package com.synoria.datemyfriend.ui.chat.wingmen

import android.util.Log

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.domain.chat.UseCaseChat
import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.networking.chat.realtime.DatabaseChangeListener
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeController
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeControllerImpl

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class WingmenChatPresenter : WingmenChatContract.Presenter, DatabaseChangeListener<ChatMessage> {
    private var logTag: String = "WingmenChatPresenter"
    var chatUseCase: UseCaseChat
    var view: WingmenChatContract.View
    var accountProfileId: String? = null
    var disposeApiCalls: Disposable? = null
    /**
     * Counts messages ignored by `onItemAdded`. The first `wingmenChats.size` calls only increment
     * it. For example, with 3 open chats, messages 1 to 3 are skipped and message 4 updates the
     * list.
     */
    var updateAdapter = 0
    var wingmenChats = arrayListOf<FirebaseChatModel>()
    var joinableChatList = arrayListOf<FirebaseJoinableChatModel>()

    override fun startJoinableChat(clickedChat: FirebaseJoinableChatModel) {
        val chatId = clickedChat.chatId
        // The result is destructured into an "allowed" flag and an optional error reason, which
        // the `when` checks in order.
        chatUseCase.isJoinToChatPossible(chatId, accountProfileId!!, clickedChat.clan)
                .subscribe { (isJoinAttemptAllowed, reason) ->

                    when {
                        reason == null && isJoinAttemptAllowed -> {
                            view.startJoinableChat(clickedChat)
                        }
                        // A user who is already a member may open the chat even though the join
                        // check did not plainly allow it.
                        reason == ChatAdditionErrorReason.MEMBER_EXISTS -> {
                            view.startJoinableChat(clickedChat)
                        }
                        else -> {
                            view.showError(reason!!.value)
                        }
                    }
                }
    }

    constructor(chatUseCase: UseCaseChat, view: WingmenChatContract.View) {
        this.chatUseCase = chatUseCase
        this.view = view
    }

    override fun getJoinableChats() {
        val joinableChats = this.chatUseCase.getJoinableChats(accountProfileId!!)
                .defaultIfEmpty(listOf())

        // Zipping one source gives a one-element array that holds its list. Because of
        // `defaultIfEmpty`, an empty Maybe still yields `[emptyList]`. Only the error path returns
        // an empty array, so `isNotEmpty` below separates success from failure.
        this.disposeApiCalls = Maybe.zip(listOf(joinableChats)) {
            it
        }
                .doOnError() {
                    Log.e(this@WingmenChatPresenter.logTag, "Empty On Going Chats")
                }
                .onErrorReturn {
                    arrayOf()
                }
                .subscribe {
                    // Each load replaces the list, so calling this again does not add duplicates.
                    this.joinableChatList = arrayListOf()
                    if (it.isNotEmpty()) {
                        var countJoinableNotVisited = 0
                        (it[0] as Collection<FirebaseJoinableChatModel>)
                                .forEach {
                                    it.withHighlight = !isChatVisited(it.chatId!!)
                                    if (it.withHighlight)
                                        countJoinableNotVisited++

                                    this.joinableChatList.add(it)
                                }
                        // move elements that has highlight to the starts of the list
                        if (this.joinableChatList.size > 1)
                            // Booleans sort false before true, so highlighted chats (key false)
                            // come first. `sortBy` is stable, so each group keeps its order. For
                            // example, [A visited, B new, C new] becomes [B, C, A].
                            this.joinableChatList.sortBy { !it.withHighlight }

                        GlobalSharedPreferences
                                .put(
                                        GlobalPersistenceKeys.COUNT_JOINABLE_CHAT_NOT_VISITED.value,
                                        countJoinableNotVisited
                                )
                        GlobalSharedPreferences.apply()
                        // Sets a static flag on the fragment before asking the view to refresh its
                        // badge, so the refresh reads the new value.
                        ChatWingmenTabFragment.displayActivityBadgeByCarousel = countJoinableNotVisited > 0
                        view.updateActivityBadge()
                    }
                    // Runs on errors too, in which case the carousel gets the emptied list.
                    view.instanceCarouselJoinableChats(this.joinableChatList)

                }
    }

    override fun getWingmenChatsOpen() {
        val wingmenChats = this.chatUseCase.getWingmenChats(this.accountProfileId)
                .defaultIfEmpty(listOf())

        disposeApiCalls = Maybe.zip(listOf(wingmenChats))
        { it }
                .doOnError() {
                    Log.e(this@WingmenChatPresenter.logTag, "Empty wingmen chats")
                }
                .onErrorReturn { arrayOf() }
                .subscribe {
                    if (it.isNotEmpty()) {
                        // The loaded chats are appended to the existing list, and a controller is
                        // then created for every chat in it.
                        this.wingmenChats.addAll(it[0] as Collection<FirebaseChatModel>)
                        createRealTimeControllers()
                    }
                    view.instanceOpenWingmanChats(this.wingmenChats)
                }
    }


    override fun markJoinableChatAsVisited(chatId: String) {
        var commaSeparatedChatListClicked = GlobalSharedPreferences
                        .getString(GlobalPersistenceKeys.JOINABLE_CHAT_CLICKED.value, "")

        // Each id is stored with a trailing comma, for example "a,b,". Splitting that string gives
        // ["a", "b", ""]. An id marked twice is stored twice, which does not change the lookup.
        commaSeparatedChatListClicked += "$chatId,"

        GlobalSharedPreferences
                .put(
                        GlobalPersistenceKeys.JOINABLE_CHAT_CLICKED.value,
                        commaSeparatedChatListClicked
                )

        GlobalSharedPreferences.apply()

        // Recomputes highlights, order and the unvisited count from the updated string, so the
        // chat just marked loses its highlight and moves behind the unvisited ones.
        if (joinableChatList.isNotEmpty()) {
            var countNotVisited = 0
            this.joinableChatList.forEach {
                it.withHighlight = !isChatVisited(it.chatId!!)
                if (it.withHighlight)
                    countNotVisited++
            }
            // move elements that has highlight to the starts of the list
            if (this.joinableChatList.size > 1)
                this.joinableChatList.sortBy { !it.withHighlight }
            GlobalSharedPreferences.put(GlobalPersistenceKeys.COUNT_JOINABLE_CHAT_NOT_VISITED.value, countNotVisited)
            GlobalSharedPreferences.apply()
            ChatWingmenTabFragment.displayActivityBadgeByCarousel = countNotVisited > 0
            view.updateActivityBadge()
        }
        this.view.updateJoinableChatList(this.joinableChatList)
    }


    companion object {
        /**
         * Shared by every presenter instance. It stays null until `createRealTimeControllers`
         * runs, and each call replaces it.
         */
        var realTimeControllers : ArrayList<MessagesRealTimeController>? = null

        fun stopListeners() {
            closeAllListeners()
        }

        fun closeAllListeners() {
            Log.i("WingmenChatPresenter", "Close listeners: wingmen chats")
           // Stops the controllers but keeps them in the list, so `startListeningAll` can restart
           // any that report they are not listening.
           realTimeControllers?.forEach {
                it.stopListeningForNewMessages()
            }
        }
    }

    private fun createRealTimeControllers() {
        // A new list replaces the old one. Controllers still in the old list are not stopped here.
        realTimeControllers = arrayListOf()
        wingmenChats.forEach {
            createRealTimeController(it.firebaseId, false)
        }
        startListeningAll()
    }


    private fun createRealTimeController(chatId: String, isPrivateChat: Boolean) {
        val realTimeController = MessagesRealTimeControllerImpl(
                App.firebaseDatabaseInstance(),
                chatId, null, 1, isPrivateChat
        )
        // The safe call does nothing while the list is null, so `createRealTimeControllers`
        // creates the list first.
        realTimeControllers?.add(realTimeController)
    }


    private fun isChatVisited(chatId: String): Boolean {

        val joinableChatsClicked =
                GlobalSharedPreferences
                        .getString(
                                GlobalPersistenceKeys.JOINABLE_CHAT_CLICKED.value, ""
                        ).split(",")

        // Matches whole elements only, so "ab" is not counted as visited just because "a" or "ab1"
        // was stored.
        return joinableChatsClicked.lastIndexOf(chatId) > -1
    }

    private fun startListeningAll() {
        realTimeControllers?.forEach {
            // Skips controllers that are already listening, so this presenter is not added to them
            // a second time.
            if (it.isListeningForNewMessages() == false) {
                it.addListener(this)
                it.startListeningForNewMessages()
            }
        }
    }

    override fun onItemAdded(newItem: ChatMessage) {
        if (updateAdapter < wingmenChats.size) {
            updateAdapter++
            return
        }
        var updateChatList = arrayListOf<FirebaseChatModel>()

        wingmenChats.forEach {
            // Only the chat whose `firebaseId` equals the message's `chatId` gets the new text and
            // time and a higher badge. Every chat, changed or not, is copied into the new list.
            if (it.firebaseId.equals(newItem.chatId)) {
                it.lastMenssage = newItem.message
                it.timeStampLastMenssage = newItem.timestamp
                it.badge++
            }
            updateChatList.add(it)
        }

        if (updateChatList.size > 1)
            // Together with the reverse below, this orders chats by the time of their last
            // message, newest first. A single chat is only reversed, which leaves it unchanged.
            updateChatList.sortBy { it.timeStampLastMenssage }

        updateChatList.reverse()

        // The new order is copied back into the same list object before it is passed to the view.
        wingmenChats.clear()
        wingmenChats.addAll(updateChatList)

        this@WingmenChatPresenter.view.updateChatList(wingmenChats)
    }

}
