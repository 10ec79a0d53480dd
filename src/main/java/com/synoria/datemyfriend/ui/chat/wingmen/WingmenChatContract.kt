/*
 * Splits the wingman chat screen into a Presenter, which fetches open and joinable chats and
 * handles joining and marking visited, and a View, which receives the results. The instance
 * methods build each list, and the update methods then refresh those lists in place.
 */
package com.synoria.datemyfriend.ui.chat.wingmen

import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel

interface WingmenChatContract {

    interface  Presenter {
        fun getWingmenChatsOpen()
        fun getJoinableChats()
        fun startJoinableChat(clickedChat: FirebaseJoinableChatModel)
        fun markJoinableChatAsVisited(firebaseID: String)

    }

    interface View {

        fun showError(message : String)
        fun instanceOpenWingmanChats(daterChats: ArrayList<FirebaseChatModel>)
        fun instanceCarouselJoinableChats(onGoingChats: ArrayList<FirebaseJoinableChatModel>)
        fun openJoinableChat(clickedChat: FirebaseChatModel)
        fun startJoinableChat(clickedChat: FirebaseJoinableChatModel)
        /**
         * Ignored until instanceCarouselJoinableChats has received a non-empty list.
         */
        fun updateJoinableChatList(daterChats: ArrayList<FirebaseJoinableChatModel>)
        fun updateChatList(daterChats: java.util.ArrayList<FirebaseChatModel>)
        fun updateActivityBadge()

    }
}
