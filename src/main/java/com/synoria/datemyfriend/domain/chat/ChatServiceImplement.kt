/*
 * Turns the repository's raw chat lists into the lists each chat screen shows. It filters by type,
 * status and whether the chat is active for the user, fills display names and avatars, and adds
 * each chat's last message. The public methods share the two repository fields and keep no other
 * state, so they can be called in any order. The lookups are Maybe chains: the chat list first,
 * then one last-message lookup per chat, zipped back in order. Chats with no last message are
 * dropped, and the rest are sorted newest first.
 */
package com.synoria.datemyfriend.domain.chat

import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatStatus
import com.synoria.datemyfriend.models.chat.ChatType
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.networking.chat.ChatRepository
import com.synoria.datemyfriend.networking.chat.MessageRepository
import com.synoria.datemyfriend.networking.chat.firebase.ChatFirebaseRepository
import com.synoria.datemyfriend.networking.chat.firebase.MessageFirebaseRepository
import io.michaelrocks.optional.Optional
import io.michaelrocks.optional.getOrNull
import io.reactivex.Maybe

class ChatServiceImplement : UseCaseChat {
    /**
     * Both repositories are public vars built from the same Firebase database instance, so callers
     * can swap them before calling any method; every method reads them at call time.
     */
    var chatRepository: ChatRepository = ChatFirebaseRepository(App.firebaseDatabaseInstance())
    var messageRepository: MessageRepository = MessageFirebaseRepository(App.firebaseDatabaseInstance())

    /**
     * The userId parameter is nullable only to satisfy the interface; the !! throws
     * NullPointerException on null here and in every method below.
     */
    override fun getChats(userId: String?): Maybe<List<FirebaseChatModel>> {
        return this.chatRepository.getChats(userId!!)
    }

    override fun getFriendsChats(userId: String?): Maybe<List<FirebasePrivateChatModel>> {

        // Private chats come from a separate repository query, not from getChats.
        val friendsChats = this.chatRepository.getPrivateChats(userId!!)
        // Zipping a one-element list acts as a map over the single list result, with an unchecked
        // cast from the zip's array element.
        return Maybe.zip(listOf(friendsChats)) { results ->
                val privateChats = results[0] as List<FirebasePrivateChatModel>
                // Chats still in PENDING_MESSAGE are removed before any last-message lookup is
                // made for them.
                privateChats.filter { it.status != ChatStatus.PENDING_MESSAGE }
            }
            .flatMap { privateChats ->
                val observables = privateChats.map{ privateChatModel ->
                    this.messageRepository.getLastMessage(privateChatModel.chatId, true)
                }
                // Messages arrive in the same order as the lookups, so zipping pairs each chat
                // with its own message; each lookup is expected to emit an Optional, and if any
                // lookup completes empty the whole zip completes empty.
                Maybe.zip(observables) { messages ->
                    privateChats.zip(messages)
                        .mapNotNull { (privateChat, message) ->
                            val lastMessage: ChatMessage? = (message as Optional<ChatMessage>).getOrNull()
                            // A chat whose Optional holds no message is dropped from the result;
                            // otherwise the chat object itself is changed and returned.
                            if (lastMessage != null) {
                                privateChat.lastMenssage = lastMessage.message
                                privateChat.timeStampLastMenssage = lastMessage.timestamp
                                // An existing highlight_new_friend value is never overwritten;
                                // only a null one is set.
                                if (privateChat.highlight_new_friend == null) {
                                    // True only when the last message's timestamp equals
                                    // Long.MIN_VALUE, otherwise false.
                                    privateChat.highlight_new_friend = lastMessage.timestamp == Long.MIN_VALUE
                                }
                                // After this step the list is sorted ascending by timestamp and
                                // reversed, so timestamps 10, 30, 20 come out as 30, 20, 10.
                                privateChat
                            } else null
                        }
                        .sortedWith(compareBy { it.timeStampLastMenssage })
                        .reversed()

                }
            }
    }
    /**
     * Same pipeline as getFriendsChats but over getPrivateChatsWithDaterStatus, and it does not
     * set highlight_new_friend.
     */
    override fun getFriendsChatsWithDaterStatus(userId: String?): Maybe<List<FirebasePrivateChatModel>> {

        val friendsChats = this.chatRepository.getPrivateChatsWithDaterStatus(userId!!)
        return Maybe.zip(listOf(friendsChats)) { results ->
                val privateChats = results[0] as List<FirebasePrivateChatModel>
                privateChats.filter { it.status != ChatStatus.PENDING_MESSAGE }
            }
            .flatMap { privateChats ->
                val observables = privateChats.map{ privateChatModel ->
                    this.messageRepository.getLastMessage(privateChatModel.chatId, true)
                }
                // Again, one empty lookup empties the whole result, and chats without a message
                // are dropped before sorting newest first.
                Maybe.zip(observables) { messages ->
                    privateChats.zip(messages)
                        .mapNotNull { (privateChat, message) ->
                            val lastMessage: ChatMessage? = (message as Optional<ChatMessage>).getOrNull()
                            if (lastMessage != null) {
                                privateChat.lastMenssage = lastMessage.message
                                privateChat.timeStampLastMenssage = lastMessage.timestamp
                                privateChat
                            } else null
                        }
                        .sortedWith(compareBy { it.timeStampLastMenssage })
                        .reversed()
                }
            }
    }
    override fun getJoinableChats(userId: String?): Maybe<List<FirebaseJoinableChatModel>> {
        // Gets the joinable chat entries, then loads full chat data for each chatId to copy dater
        // and match names and avatars onto the entries.
        return this.chatRepository.getJoinableChats(userId!!)
            .flatMap { chatInfoList ->

                val observables = chatInfoList.map{ chatInfo ->
                    this.chatRepository.getChatData((chatInfo.chatId))
                }

                // Chat data that comes back absent is skipped, and the output follows the order of
                // the loaded chat data. For each loaded chat, the last entry in chatInfoList with
                // a matching chatId is the one updated; last() throws NoSuchElementException if
                // none matches.
                Maybe.zip(observables) { chatsMetaData ->
                    val completedChatsInfo = chatsMetaData
                        .mapNotNull { (it as Optional<FirebaseChatModel>).getOrNull() }
                        .map { chatInfo ->
                            chatInfoList.filter { it.chatId == chatInfo.firebaseId}
                                .last()
                                .apply {
                                    daterName = chatInfo.daterName
                                    daterAvatar = chatInfo.daterAvatar
                                    matchName = chatInfo.matchName
                                    matchAvatar = chatInfo.matchAvatar
                                }
                        }
                    completedChatsInfo
                }
            }
    }
    /**
     * Lists the user's DATERS chats that are not pending and are active for the user, with the
     * other party's name and avatar and the last message, newest first.
     */
    override fun getMatchesChats(userId: String?): Maybe<List<FirebaseChatModel>> {

        // The last-message lookups below are keyed by firebaseId with false as the flag, unlike
        // the private-chat methods, which use chatId and true.
        val chats = this.chatRepository.getChats(userId!!)
        return Maybe.zip(listOf(chats)) { results ->
                val privateChats = results[0] as List<FirebaseChatModel>
                val filteredList = privateChats.filter { it.type == ChatType.DATERS }
                val list = filteredList.
                filter { it.status != ChatStatus.PENDING_MESSAGE }
                    .filter { it.isActiveForUser }
                list.onEach {
                        // If the user is the dater, the match is shown; otherwise the dater is
                        // shown.
                        if (it.daterUID == userId){
                            it.avatarToDisplay = it.matchAvatar
                            it.nameToDisplay = it.matchName
                        }
                        else {
                            it.avatarToDisplay = it.daterAvatar
                            it.nameToDisplay = it.daterName
                        }
                    }

            }
            .flatMap { privateChats ->
                val observables = privateChats.map{ privateChatModel ->
                    this.messageRepository.getLastMessage(privateChatModel.firebaseId,false)
                }
                Maybe.zip(observables) { messages ->
                    privateChats.zip(messages)
                        .mapNotNull { (privateChat, message) ->
                            val lastMessage: ChatMessage? = (message as Optional<ChatMessage>).getOrNull()
                            if (lastMessage != null) {
                                privateChat.lastMenssage = lastMessage.message
                                privateChat.timeStampLastMenssage = lastMessage.timestamp
                                privateChat
                            } else null
                        }
                        .sortedWith(compareBy { it.timeStampLastMenssage })
                        .reversed()
                }
            }
    }
    /**
     * GROUP chats that are neither pending nor disabled and are not active for the user; no
     * last-message lookup is made, so the repository's order is kept.
     */
    override fun getOncomingMatchesChats(userId: String?): Maybe<List<FirebaseChatModel>> {

        val chats = this.chatRepository.getChats(userId!!)
        return Maybe.zip(listOf(chats)) { results ->
                val privateChats = results[0] as List<FirebaseChatModel>
                val filteredList = privateChats.filter { it.type == ChatType.GROUP }
                val list = filteredList.
                filter { it.status != ChatStatus.PENDING_MESSAGE }
                    .filter { it.status != ChatStatus.DISABLED }
                    .filter { !it.isActiveForUser}
                list.onEach {
                        // Here the test is on matchUID: when the user is not the match, the
                        // match's name and avatar are shown, otherwise the dater's.
                        if (it.matchUID != userId){
                            it.avatarToDisplay = it.matchAvatar
                            it.nameToDisplay = it.matchName
                        }
                        else {
                            it.avatarToDisplay = it.daterAvatar
                            it.nameToDisplay = it.daterName
                        }
                    }

            }
    }
    /**
     * GROUP chats active for the user, with no status filter, no display fields set and no last
     * message.
     */
    override fun getOnGoingWingmenChats(userId: String?): Maybe<List<FirebaseChatModel>> {

        val chats = this.chatRepository.getChats(userId!!)
        return Maybe.zip(listOf(chats)) { results ->
                val privateChats = results[0] as List<FirebaseChatModel>

                val filteredList = privateChats.filter { it.type == ChatType.GROUP }
                filteredList.
                filter { it.isActiveForUser}

            }
    }
    /**
     * GROUP chats that are neither pending nor disabled and are active for the user, decorated and
     * sorted like getMatchesChats.
     */
    override fun getWingmenChats(userId: String?): Maybe<List<FirebaseChatModel>> {

        val chats = this.chatRepository.getChats(userId!!)
        return Maybe.zip(listOf(chats)) { results ->
                val privateChats = results[0] as List<FirebaseChatModel>

                val filteredList = privateChats.filter { it.type == ChatType.GROUP }
                val list = filteredList.
                filter { it.status != ChatStatus.PENDING_MESSAGE }
                    .filter { it.status != ChatStatus.DISABLED }
                    .filter { it.isActiveForUser}
                list.onEach {
                        // Compares daterUID by its string form; a null daterUID becomes "null" and
                        // so falls through to the else branch for any real user id.
                        if (it.daterUID.toString() == userId){
                            it.avatarToDisplay = it.matchAvatar
                            it.nameToDisplay = it.matchName
                        }
                        else {
                            it.avatarToDisplay = it.daterAvatar
                            it.nameToDisplay = it.daterName
                        }
                    }

            }
            .flatMap { privateChats ->
                val observables = privateChats.map{ privateChatModel ->
                    this.messageRepository.getLastMessage(privateChatModel.firebaseId,false)
                }
                // Chats with no last message are dropped; the rest are ordered newest first.
                Maybe.zip(observables) { messages ->
                    privateChats.zip(messages)
                        .mapNotNull { (privateChat, message) ->
                            val lastMessage: ChatMessage? = (message as Optional<ChatMessage>).getOrNull()
                            if (lastMessage != null) {
                                privateChat.lastMenssage = lastMessage.message
                                privateChat.timeStampLastMenssage = lastMessage.timestamp
                                privateChat
                            } else null
                        }
                        .sortedWith(compareBy { it.timeStampLastMenssage })
                        .reversed()
                }
            }
    }

    /**
     * Delegates directly; the Pair carries whether the join is possible and, when given, the
     * reason it is not.
     */
    override fun isJoinToChatPossible(chatId: String, userUID: String, friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason?>> {

        return this.chatRepository.isJoinToChatPossible(chatId,userUID, friendId)
    }

    override fun updateHighlightNewFriend(userUID: String,
                                          friendID: String,
                                          onComplete: (String?, Boolean) -> Unit) {
        // Delegates to the repository, which reports through onComplete with a nullable String and
        // a Boolean.
        return chatRepository.updateHighlightNewFriend(userUID, friendID ,onComplete)
    }

}
