package com.synoria.datemyfriend.ui.chat.friends

import android.annotation.SuppressLint
import android.util.Log
import com.bixlabs.bkotlin.TAG
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.domain.chat.UseCaseChat
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.networking.chat.realtime.DatabaseChangeListener
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeController
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeControllerImpl
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

/**
 * Receives chat-list loading and realtime message events, and keeps friendChatListArray ordered
 * newest-first for the view.
 */
class FriendsChatPresenter(
    var chatUseCase: UseCaseChat,
    var view: FriendsChatContract.View
) : FriendsChatContract.Presenter, DatabaseChangeListener<ChatMessage> {
    var disposeApiCalls: Disposable? = null
    val friendChatListArray = ArrayList<FirebasePrivateChatModel>()
    private var userId: String? = null
    /**
     * Counts onItemAdded calls still to be ignored. It is never reset, so only the first
     * friendChatListArray.size events overall are skipped.
     */
    var updateAdapter = 0

    private fun startRealTimeListeners() {
        controllers = ArrayList(friendChatListArray.size)
        friendChatListArray.forEach {
            addController(it.chatId, true)
        }
        startNewMessageListeners()
    }

    @SuppressLint("CheckResult")
    override fun getFriendsChatsOpen() {
        val friendsChats = chatUseCase.getFriendsChats(userId)
            .defaultIfEmpty(listOf())

        // The zip has a single source, so it[0] is the chat list. defaultIfEmpty makes an empty
        // result still reach subscribe.
        disposeApiCalls = Maybe.zip(listOf(friendsChats)) { it }
            .doOnError {
                Log.e(TAG, "***** Error Getting FriendsChats")
            }
            .onErrorReturn { emptyArray() }
            .subscribe {
                // On error or no data, nothing is added, but the view still receives the current
                // list.
                if (it.isNotEmpty()) {
                    val list = it[0] as Collection<FirebasePrivateChatModel>
                    friendChatListArray.addAll(list)
                    startRealTimeListeners()
                }
                view.instanceFriendsChats(friendChatListArray)
            }
    }

    private fun addController(chatId: String, isPrivateChat: Boolean) {
        controllers?.add(
            MessagesRealTimeControllerImpl(
                App.firebaseDatabaseInstance(),
                chatId,
                null,
                1,
                isPrivateChat
            )
        )
    }

    /**
     * Only controllers not already listening get the presenter attached, so none is registered
     * twice.
     */
    private fun startNewMessageListeners() {
        controllers?.forEach {
            if (it?.isListeningForNewMessages() == false) {
                it?.addListener(this)
                it?.startListeningForNewMessages()
            }
        }
    }

    companion object {
        /**
         * Shared by every presenter instance. stopListeners stops whichever list was created
         * last.
         */
        private var controllers: ArrayList<MessagesRealTimeController?>? = null

        private fun closeListeners() {
            Log.i(TAG, "Close listeners:  FriendsChats")
            controllers?.forEach {
                it?.stopListeningForNewMessages()
            }
        }

        fun stopListeners() {
            closeListeners()
        }
    }

    override fun setUserID(userId: String) {
        this.userId = userId
    }

    override fun updateHighlightNewFriend(userUID: String) {
        // Needs setUserID to have been called first, or this throws.
        chatUseCase.updateHighlightNewFriend(userId!!, userUID) { error, success ->
            error?.let {
                Log.i(TAG, "***** Error update Highlight New Friend")
            }
        }
    }

    override fun onItemAdded(newItem: ChatMessage) {
        TAG.plus("onItemAdded --> $updateAdapter")
        // Skips one event per loaded chat. With 3 chats, calls 1–3 only bump the counter and the
        // 4th updates the list.
        if (updateAdapter < friendChatListArray.size) {
            updateAdapter++
            return
        }
        val updatedChats = ArrayList<FirebasePrivateChatModel>()
        friendChatListArray.forEach {
            if (it.chatId == newItem.chatId) {
                it.lastMenssage = newItem.message
                it.timeStampLastMenssage = newItem.timestamp
                it.badge = it.badge + 1
            }
            updatedChats.add(it)
        }
        friendChatListArray.clear()
        friendChatListArray.addAll(updatedChats)
        // Ascending sort, then reverse, gives newest first. A single item needs neither step.
        if (friendChatListArray.size > 1) {
            friendChatListArray.sortBy { it.timeStampLastMenssage }
        }
        friendChatListArray.reverse()
        view.updateChatList(friendChatListArray)
    }

}
