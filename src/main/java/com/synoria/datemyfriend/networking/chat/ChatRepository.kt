package com.synoria.datemyfriend.networking.chat

import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatMemberModel
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageType
import com.synoria.datemyfriend.models.chat.ChatType
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.models.chat.NewChatMessageResponseModel
import com.synoria.datemyfriend.networking.chat.realtime.CancelDealCompletionListener
import com.synoria.datemyfriend.networking.chat.realtime.DeleteCompletionListener
import com.synoria.datemyfriend.networking.chat.realtime.SendDealRequestCompletionListener
import io.michaelrocks.optional.Optional
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Interface for retrieving, updating and storing chat data.
 */
interface ChatRepository {
    /**
     * Gets events that get triggered when a new member is added to the given chat, in real time.
     *
     * @param chatId ID of the chat
     * @return [Flowable] that emits on new member additions
     */
    fun startListeningForNewChatMembers(chatId: String): Flowable<ChatMemberModel>

    /**
     * Notifies other chat members that a new user has joined the chats.
     *
     * @param chatId ID of the chat to be updated
     * @param userUID Account ID of the user
     * @param friendId ID of the friend
     */
    fun sendNewUserJoinedTheChat(chatId: String, userUID: String, friendId: String)

    /**
     * Updates the 'highlight new friend' value.
     *
     * @param userUID Account ID of the user
     * @param friendID ID of the friend
     * @param onComplete Gets called when the update completes
     */
    fun updateHighlightNewFriend(userUID: String = "", friendID: String = "", onComplete: (error: String?, success: Boolean) -> Unit)

    /**
     * Adds user to an aleready existing joinable chat.
     *
     * @param chatId ID of the chat to add user to
     * @param userUID Account ID of the user
     * @param friendId ID of the friend
     */
    fun addUserToChat(chatId: String, userUID: String, friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason?>>

    /**
     * Checks if user can be added to specified chat
     * @param chatId ID of the chat to add user to
     * @param userUID Account ID of the user
     * @param friendId ID of the friend
     */
    fun isJoinToChatPossible(chatId: String, userUID: String, friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason?>>

    /**
     * Gets all chat data related to a chat.
     *
     * @param chatId ID of the chat
     * @return Chat data
     */
    fun getChatData(chatId: String): Maybe<Optional<FirebaseChatModel>>

    /**
     * @param limit Number of chat objects to be retrieved
     * @param offset keyId of the last object retrieved
     * @property Gets chat objects fetched from Firebase.
     */
    fun getChats(userId:String, limit: Int = 30, offset: String? = null): Maybe<List<FirebaseChatModel>>

    /**
     * @param limit Number of private chat objects to be retrieved
     * @param offset keyId of the last object retrieved
     * @property Gets private chat objects fetched from Firebase.
     */
    fun getPrivateChats(userId:String, limit: Int = 30, offset: String? = null): Maybe<List<FirebasePrivateChatModel>>

    /**
     * @param limit Number of private chat with dater_status obj to be retrieved
     * @param offset keyId of the last object retrieved
     * @property Gets private chat with dater_status objects fetched from Firebase.
     */
    fun getPrivateChatsWithDaterStatus(userId:String, limit: Int = 30, offset: String? = null): Maybe<List<FirebasePrivateChatModel>>

    /**
     * @param limit Number of joinable chat objects to be retrieved
     * @param offset keyId of the last object retrieved
     * @property Gets joinable chat objects fetched from Firebase.
     */
    fun getJoinableChats(userId:String, limit: Int = 30, offset: String? = null): Maybe<List<FirebaseJoinableChatModel>>

    /**
     * Fetches data of a private chat.
     *
     * @param chatId ID of the chat
     * @param currentUserId ID of the chat participant
     * @param privateUserUID ID of the other chat participant
     * @return Chat data with two related values
     */
    fun getPrivateChatData(chatId: String, currentUserId: String, privateUserUID: String): Maybe<Triple<FirebaseChatModel?, String, String>>

    /**
     * Fetches the last deal from the chat.
     *
     * @param chatId ID of the chat
     * @return The last deal message, if any
     */
    fun getLastDeal(chatId: String): Maybe<Optional<ChatMessage>>

    /**
     * Sends a deal request to a clan.
     *
     * @param chatId ID of the clan chat
     * @param clanDaterId Account ID of the clan dater
     * @param sendDealRequestCompletionListener Gets called when the request completes
     */
    fun sendDealRequest(chatId: String,
                        senderUID: String,
                        clanDaterId: String,
                        sendDealRequestCompletionListener: SendDealRequestCompletionListener)

    /**
     * @property Checks if private chat exists
     */
    fun existsPrivateChat(userUID: String, friendUID: String): Maybe<Pair<Boolean, String?>>

    /**
     * @property Creates a private chat from [userParams]
     */
    fun createPrivateChat(userParams: HashMap<String, String>): Maybe<Pair<Boolean, String?>>

    /**
     * @property Fetch chat members from Firebase
     */
    fun getChatMembers(chatId: String, chatType: ChatType, currentUserId: String): Maybe<Map<String, ChatMessageType>>

    /**
     * @property Fetch active chat members from Firebase
     */
    fun getChatActiveMembers(chatId: String): Maybe<List<String?>>

    /**
     * @return Fetch FirebaseChatModel additional data from Firebase
     */
    fun getClanInChat(chatId: String, userUID: String): Maybe<String>

    /**
     * Notifies other chat members that a new message has been sent.
     *
     * @param accountId Account ID of the sender
     * @param chatId ID of the chat to be updated
     * @param message Content of the message
     * @param isPrivateChat Whether the chat is a private chat
     */
    fun sendNewChatMessageNotification(accountId: String, chatId: String, message: String, isPrivateChat: Boolean = false): Observable<NewChatMessageResponseModel>

    /**
     * Cancels an ongoing deal.
     *
     * @param chatId ID of the chat
     * @param senderUID Account ID of the user who cancels the deal
     * @param cancelDealCompletionListener Gets called when the deal is cancelled or when an error occurs
     */
    fun sendCancelDeal(chatId: String, senderUID: String, cancelDealCompletionListener: CancelDealCompletionListener)

    /**
     * Cancels an ongoing deal
     *
     * @param chatId ID of the chat
     * @param senderUID Account ID of the user who cancels the deal
     * @param cancelDealCompletionBlock Gets called when the deal is cancelled
     */
    fun sendCancelDeal(chatId:String, senderUID: String, cancelDealCompletionBlock: (error: String?, success: Boolean) -> Unit)

    /**
     * Deletes messages of a chat
     *
     * @param chatId ID of the chat
     * @param deleteCompletionListener Gets called when the deletion is completed
     */
    fun deleteChatMessages(chatId: String, deleteCompletionListener: DeleteCompletionListener)

    /**
     * Deletes messages of a chat
     *
     * @param chatId ID of the chat
     * @param deleteCompletionBlock Gets called when the deletion is completed
     */
    fun deleteChatMessages(chatId: String, deleteCompletionBlock: (error: String?, success: Boolean) -> Unit)

    /**
     * Deletes a chat message
     *
     * @param chatId ID of the chat
     * @param chatMessageKey ID of the chat message
     * @param deleteCompletionListener Gets called when the deletion is completed
     */
    fun deleteChatMessage(chatId: String, chatMessageKey: String, deleteCompletionListener: DeleteCompletionListener)

    /**
     * Deletes a chat message
     *
     * @param chatId ID of the chat
     * @param chatMessageKey ID of the chat message
     * @param deleteCompletionBlock Gets called when the deletion is completed
     */
    fun deleteChatMessage(chatId: String, chatMessageKey: String, deleteCompletionBlock: (error: String?, success: Boolean) -> Unit)

    /**
     * Removes a chat from the database
     *
     * @param userUID Account ID of the user
     * @param chatId ID of the chat
     * @param deleteCompletionListener Gets called when the deletion is completed
     */
    fun deleteJoinableChat(userUID: String, chatId: String, deleteCompletionListener: DeleteCompletionListener)

    /**
     * Fetches the [ChatType] of the given chat.
     * @param chatId ID of the chat
     * @return [ChatType] obtained
     */
    fun getChatType(chatId: String): Maybe<ChatType>

}
