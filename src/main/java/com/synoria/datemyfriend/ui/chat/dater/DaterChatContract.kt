package com.synoria.datemyfriend.ui.chat.dater

import com.synoria.datemyfriend.models.chat.FirebaseChatModel

/**
 * The Presenter loads the dater's chats. The View methods are the callbacks that receive them.
 */
interface DaterChatContract {

    interface Presenter {
        /**
         * Loads the matches the wingmen are talking about and the open daters chats together.
         */
        fun getDaterChats()
        fun markMatchAsVisited(chatId: String)
    }

    interface View {
        /**
         * Called once per load, also with empty lists. It must come before the update calls.
         */
        fun instanceDaterChats(oncomingMatches: ArrayList<FirebaseChatModel>, openChats: ArrayList<FirebaseChatModel>)
        fun updateOncomingMatches(oncomingMatches: ArrayList<FirebaseChatModel>)
        fun updateChatList(openChats: ArrayList<FirebaseChatModel>)
        /**
         * visible is true while a chat has unread messages or a match was not visited yet.
         */
        fun updateActivityBadge(visible: Boolean)
    }
}
