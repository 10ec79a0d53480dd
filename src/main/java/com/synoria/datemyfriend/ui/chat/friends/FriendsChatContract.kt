package com.synoria.datemyfriend.ui.chat.friends

import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel

/**
 * The Presenter loads the private chats with friends. The View methods are the callbacks that
 * receive them.
 */
interface FriendsChatContract {

    interface Presenter {
        /**
         * Needs setUserID first.
         */
        fun getFriendsChatsOpen()
        fun setUserID(userId: String)
        /**
         * Clears the "new friend" highlight of the chat with userUID.
         */
        fun updateHighlightNewFriend(userUID: String)
    }

    interface View {
        /**
         * Called once per load, also with an empty list. It must be called before updateChatList.
         */
        fun instanceFriendsChats(friendsChats: ArrayList<FirebasePrivateChatModel>)
        fun updateChatList(friendsChats: ArrayList<FirebasePrivateChatModel>)
    }
}
