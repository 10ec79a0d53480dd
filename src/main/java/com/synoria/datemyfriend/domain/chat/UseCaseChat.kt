package com.synoria.datemyfriend.domain.chat

import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import io.reactivex.Maybe

/**
 * Defines chat operations
 *
 */
interface UseCaseChat {

    /**
     * Emits a flag together with a ChatAdditionErrorReason for this user, friend and chat.
     */
    fun isJoinToChatPossible(chatId: String, userUID: String, friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason>>
    /**
     * The userId may be null. Each of these returns a Maybe, which can complete without emitting a
     * list.
     */
    fun getChats(userId: String?): Maybe<MutableList<FirebaseChatModel>>
    fun getOnCommingMatchesChats(userId: String?): Maybe<MutableList<FirebaseChatModel>>
    fun getMatchesChats(userId: String?): Maybe<MutableList<FirebaseChatModel>>
    fun getOnGoingWingmenChats(userId: String?): Maybe<MutableList<FirebaseChatModel>>
    fun getWingmenChats(userId: String?): Maybe<MutableList<FirebaseChatModel>>
    fun getJoinAbleChats(userId: String?)
            : Maybe<MutableList<FirebaseJoinableChatModel>>
    fun getFriendsChats(userId: String?)
            : Maybe<MutableList<FirebasePrivateChatModel>>
    fun getFriendsChatsWithDaterStatus(userId: String?)
            : Maybe<MutableList<FirebasePrivateChatModel>>
    /**
     * Both IDs default to empty strings. onComplete receives a String and a Boolean.
     */
    fun updateHighlightNewFriend(userUID: String = "", friendID: String = "", onComplete: (String, Boolean) -> Unit)
}
