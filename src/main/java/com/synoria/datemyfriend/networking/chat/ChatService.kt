/*
 * Chat-related network calls added as extension functions on ApiClient, each passing its arguments
 * to the client member and returning the Observable it produces. Only newChatMessage adds logic,
 * choosing between the public and private message endpoints; the other functions forward their
 * arguments unchanged.
 */
package com.synoria.datemyfriend.networking.chat

import com.synoria.datemyfriend.models.chat.AcceptDealRequestModel
import com.synoria.datemyfriend.models.chat.AcceptDealResponseModel
import com.synoria.datemyfriend.models.chat.BlockedUserResponseModel
import com.synoria.datemyfriend.models.chat.ChatDeletionRequestModel
import com.synoria.datemyfriend.models.chat.ChatMessageRequestModel
import com.synoria.datemyfriend.models.chat.NewChatMessageResponseModel
import com.synoria.datemyfriend.models.chat.RejectDealRequestModel
import com.synoria.datemyfriend.models.chat.StartChatRequestModel
import com.synoria.datemyfriend.models.chat.StartChatResponseModel
import com.synoria.datemyfriend.models.chat.WingmanModel
import com.synoria.datemyfriend.networking.ApiClient
import io.reactivex.Observable
import java.util.ArrayList
import retrofit2.Response

fun ApiClient.acceptDealRequest(accountId: String, acceptDealRequestModel: AcceptDealRequestModel): Observable<AcceptDealResponseModel> {
    return client.acceptDealRequest(accountId, acceptDealRequestModel)
}

fun ApiClient.blockUser(accountId: String, blockedProfileId: String): Observable<BlockedUserResponseModel> {
    return client.blockUser(accountId, blockedProfileId)
}

/**
 * The result is a raw Response with no body, so callers read success from its status rather than
 * from a parsed model.
 */
fun ApiClient.deleteChat(accountId: String, chatParams: ChatDeletionRequestModel): Observable<Response<Void>> {
    return client.deleteChat(accountId, chatParams)
}

/**
 * Paging values go out as strings; the defaults ask for the first page of 10 wingmen.
 */
fun ApiClient.getWingmenForChat(
        accountId: String,
        chatId: String,
        limit: String = "10",
        offset: String = "0"): Observable<ArrayList<WingmanModel>> {
    return client.getWingmenForChat(
            accountId,
            chatId,
            limit,
            offset)
}

/**
 * Both endpoints get the same ChatMessageRequestModel built from chatId and message; only the
 * isPrivateChat flag decides which one is called, and it defaults to the public chat.
 */
fun ApiClient.newChatMessage(accountId: String, chatId: String, message: String, isPrivateChat : Boolean = false): Observable<NewChatMessageResponseModel> {
    return if (isPrivateChat)
        client.newPrivateChatMessage(accountId, ChatMessageRequestModel(chatId, message))
    else
        client.newChatMessage(accountId, ChatMessageRequestModel(chatId, message))
}

fun ApiClient.rejectDealRequest(accountId: String, chatParams: RejectDealRequestModel): Observable<Response<Void>> {
    return client.rejectDealRequest(accountId, chatParams)
}

fun ApiClient.startChat(accountId: String, chatParams: StartChatRequestModel): Observable<StartChatResponseModel> {
    return client.startChat(accountId, chatParams)
}
