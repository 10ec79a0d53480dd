/*
 * Declares chat queries that each return an RxJava Maybe, mostly keyed by a nullable user id. It
 * also declares a join check and a callback-based update that highlights a new friend.
 */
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
     * Emits a Boolean paired with a ChatAdditionErrorReason, which is nullable.
     */
    fun isJoinToChatPossible(chatId: String, userUID: String, friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason?>>
    fun getChats(userId: String?): Maybe<List<FirebaseChatModel>>
    fun getOncomingMatchesChats(userId: String?): Maybe<List<FirebaseChatModel>>
    fun getMatchesChats(userId: String?): Maybe<List<FirebaseChatModel>>
    fun getOnGoingWingmenChats(userId: String?): Maybe<List<FirebaseChatModel>>
    fun getWingmenChats(userId: String?): Maybe<List<FirebaseChatModel>>
    fun getJoinableChats(userId: String?)
            : Maybe<List<FirebaseJoinableChatModel>>
    fun getFriendsChats(userId: String?)
            : Maybe<List<FirebasePrivateChatModel>>
    fun getFriendsChatsWithDaterStatus(userId: String?)
            : Maybe<List<FirebasePrivateChatModel>>
    /**
     * Both ids default to empty strings. The callback takes a nullable String and a Boolean, the
     * same shape the badge reset methods use.
     */
    fun updateHighlightNewFriend(userUID: String = "", friendID: String = "", onComplete: (String?, Boolean) -> Unit)
}
