package com.synoria.datemyfriend.ui.chat.dater

import android.util.Log

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.domain.chat.UseCaseChat
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.networking.chat.realtime.DatabaseChangeListener
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeController
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeControllerImpl

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

/**
 * Lists the dater's chats: the group chats of the wingmen about a match (not open to the dater,
 * highlighted until visited) and the open daters chats, which it follows for new messages.
 */
class DaterChatPresenter(
    var chatUseCase: UseCaseChat,
    var view: DaterChatContract.View
) : DaterChatContract.Presenter, DatabaseChangeListener<ChatMessage> {
    private val logTag = "DaterChatPresenter"
    /**
     * The Firebase uid of the dater. It must be set before getDaterChats.
     */
    var userFireBaseId: String? = null
    var disposeApiCalls: Disposable? = null
    val oncomingMatches = arrayListOf<FirebaseChatModel>()
    val openChats = arrayListOf<FirebaseChatModel>()
    /**
     * Each controller first replays the chat's last message, which is already shown. The chats
     * listed here have had that replay.
     */
    private val replayedChats = hashSetOf<String>()

    override fun getDaterChats() {
        val oncoming = chatUseCase.getOncomingMatchesChats(userFireBaseId)
            .defaultIfEmpty(listOf())
            .onErrorReturn { listOf() }
        val matches = chatUseCase.getMatchesChats(userFireBaseId)
            .defaultIfEmpty(listOf())
            .doOnError { Log.e(logTag, "Error getting the daters chats", it) }
            .onErrorReturn { listOf() }

        disposeApiCalls = Maybe.zip(oncoming, matches, BiFunction { a: List<FirebaseChatModel>, b: List<FirebaseChatModel> -> Pair(a, b) })
            .subscribe { (oncomingList, matchesList) ->
                oncomingMatches.clear()
                oncomingMatches.addAll(oncomingList)
                openChats.clear()
                openChats.addAll(matchesList)
                countMatchesNotVisited()
                createRealTimeControllers()
                view.instanceDaterChats(oncomingMatches, openChats)
                updateBadge()
            }
    }

    override fun markMatchAsVisited(chatId: String) {
        val visited = GlobalSharedPreferences.getString(GlobalPersistenceKeys.MATCHES_VISITED_BY_DATER.value, "")
        if (!isMatchVisited(chatId)) {
            GlobalSharedPreferences.put(GlobalPersistenceKeys.MATCHES_VISITED_BY_DATER.value, "$visited$chatId,")
            GlobalSharedPreferences.apply()
        }
        countMatchesNotVisited()
        view.updateOncomingMatches(oncomingMatches)
        updateBadge()
    }

    /**
     * Highlights the matches not visited, moves them first and stores their count, which
     * BadgeNotificationPresenter adds to the chat badge of the navigation bar.
     */
    private fun countMatchesNotVisited(): Int {
        oncomingMatches.forEach { it.withHighlight = !isMatchVisited(it.firebaseId) }
        oncomingMatches.sortBy { !it.withHighlight }
        val count = oncomingMatches.count { it.withHighlight }
        GlobalSharedPreferences.put(GlobalPersistenceKeys.COUNT_MATCHES_NOT_VISITED_BY_DATER.value, count)
        GlobalSharedPreferences.apply()
        return count
    }

    /**
     * The ids are stored comma separated, e.g. "a,b,", and matched whole.
     */
    private fun isMatchVisited(chatId: String): Boolean =
        GlobalSharedPreferences.getString(GlobalPersistenceKeys.MATCHES_VISITED_BY_DATER.value, "")
            .split(",").contains(chatId)

    private fun updateBadge() {
        view.updateActivityBadge(openChats.any { it.badge >= 1 } || oncomingMatches.any { it.withHighlight })
    }

    private fun createRealTimeControllers() {
        closeAllListeners()
        replayedChats.clear()
        realTimeControllers = ArrayList<MessagesRealTimeController>(openChats.map {
            MessagesRealTimeControllerImpl(App.firebaseDatabaseInstance(), it.firebaseId, null, 1, false)
        })
        realTimeControllers?.forEach {
            it.addListener(this)
            it.startListeningForNewMessages()
        }
    }

    override fun onItemAdded(newItem: ChatMessage) {
        val chatId = newItem.chatId ?: return
        if (replayedChats.add(chatId)) return
        val chat = openChats.find { it.firebaseId == chatId } ?: return
        chat.lastMenssage = newItem.message
        chat.timeStampLastMenssage = newItem.timestamp
        chat.badge++
        // Newest first.
        openChats.sortByDescending { it.timeStampLastMenssage }
        view.updateChatList(openChats)
        updateBadge()
    }

    companion object {
        /**
         * Kept in the companion so that logout can stop the listeners without a presenter.
         */
        var realTimeControllers: ArrayList<MessagesRealTimeController>? = null

        fun stopListeners() {
            closeAllListeners()
        }

        fun closeAllListeners() {
            Log.i("DaterChatPresenter", "Close listeners: dater chats")
            realTimeControllers?.forEach {
                it.stopListeningForNewMessages()
            }
        }
    }
}
