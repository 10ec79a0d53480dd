/*
 * Reads and writes chat data in a Firebase Realtime Database tree and exposes it as RxJava Maybe,
 * Flowable and Observable streams or through completion callbacks. Group chats keep a member map
 * under FIREBASE_REF_CHAT_MEMBERS in which each member UID maps to the dater ID of the clan they
 * joined for. The chat ID itself holds two dater IDs joined by a hyphen, which several methods
 * split to tell the two sides apart. Per-user index entries under FIREBASE_REF_USERS and
 * FIREBASE_REF_PRIVATE_USER_CHATS point at chat records, so listing methods first page through an
 * index and then load and merge the records. Reads use single-value events, except
 * startListeningForNewChatMembers, which keeps a child listener open while its Flowable is
 * subscribed.
 */
package com.synoria.datemyfriend.networking.chat.firebase

import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_ACTIVE_MEMBERS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_CHATS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_CHAT_MEMBERS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_CHAT_MESSAGES
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_CHAT_TYPE
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_LIVE_CHATS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_PRIVATE_USER_CHATS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_USERS
import com.synoria.datemyfriend.common.utils.Constants.Companion.FIREBASE_REF_USER_CHATS
import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatInfoUserModel
import com.synoria.datemyfriend.models.chat.ChatMemberModel
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageMapper
import com.synoria.datemyfriend.models.chat.ChatMessageType
import com.synoria.datemyfriend.models.chat.ChatStatus
import com.synoria.datemyfriend.models.chat.ChatType
import com.synoria.datemyfriend.models.chat.FirebaseChatInfo
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.models.chat.NewChatMessageResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.ChatRepository
import com.synoria.datemyfriend.networking.chat.newChatMessage
import com.synoria.datemyfriend.networking.chat.realtime.CancelDealCompletionListener
import com.synoria.datemyfriend.networking.chat.realtime.DeleteCompletionListener
import com.synoria.datemyfriend.networking.chat.realtime.SendDealRequestCompletionListener
import com.synoria.datemyfriend.networking.profile.UserRepository
import com.synoria.datemyfriend.networking.profile.firebase.UserFirebaseRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import durdinapps.rxfirebase2.RxFirebaseChildEvent
import durdinapps.rxfirebase2.RxFirebaseDatabase
import io.michaelrocks.optional.Optional
import io.michaelrocks.optional.get
import io.michaelrocks.optional.getOrNull
import io.michaelrocks.optional.isNone
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Every reference in this class starts from this database instance's root, except for the user
 * repository that getPrivateChatsWithDaterStatus builds from the App-wide instance.
 */
class ChatFirebaseRepository(
    val firebaseDatabase: FirebaseDatabase): ChatRepository {

    /**
     * Checks the same join rules as isJoinToChatPossible and then, when joining is allowed, writes
     * three records and clears any matching live-chat entry. The Maybe emits (true, null) after a
     * join, (false, reason) on a rejection, and (false, null) when the user has no live-chats
     * node. The three writes are not awaited, so the emitted result does not confirm that they
     * reached the server.
     */
    override fun addUserToChat(
        chatId: String,
        userUID: String,
        friendId: String): Maybe<Pair<Boolean, ChatAdditionErrorReason?>> {
        // The member map is read once, and both the membership check and the clan-size check come
        // from this single snapshot, because its values are clan dater IDs.
        return RxFirebaseDatabase.observeSingleValueEvent(
            firebaseDatabase.getReference()
                .child(FIREBASE_REF_CHAT_MEMBERS)
                .child(chatId)
        ) { snapshot ->
            val chatMembers =
                snapshot.value as HashMap<String, Any>
            // An empty member map is treated as a chat that does not exist.
            if (chatMembers.keys.size <= 0) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.CHAT_NOT_EXIST)
            }

            // A user already listed as a member is rejected under any clan, before the size check
            // runs.
            if (chatMembers.keys.contains(userUID)) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.MEMBER_EXISTS)
            }

            // At most six members per dater's clan
            val daterNumberInChat = chatMembers.values.filter {
                // Counts the members whose clan value equals friendId. For example, with values
                // [A, A, B, A, A, A, A] and friendId A the count is 6, so the check below rejects
                // with CHAT_FULL, while friendId B gives 1 and passes.
                it == friendId
            }
            if (daterNumberInChat.count() >= 6) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.CHAT_FULL)
            }

            // The explicit type arguments give the lambda a nullable reason type, so this null
            // fits the same Pair type as the rejection results above.
            Pair<Boolean, ChatAdditionErrorReason?>(true, null)
        }.flatMap { (canJoin, reason) ->
            if (canJoin) {
                // Marks the user active, records their clan under the chat members, and creates
                // their user-chats entry with canEnter true and badge 0. These three writes are
                // started without completion handling, before the live-chats read below.
                firebaseDatabase.getReference().child(FIREBASE_REF_ACTIVE_MEMBERS).child(chatId).child(userUID).setValue(true)
                firebaseDatabase.getReference().child(FIREBASE_REF_CHAT_MEMBERS).child(chatId).child(userUID).setValue(friendId)
                firebaseDatabase.getReference().child(FIREBASE_REF_USERS).child(userUID).child(
                    FIREBASE_REF_USER_CHATS
                ).child(chatId).setValue(hashMapOf(
                    "canEnter" to true,
                    "badge" to 0
                ))

                // Scans the user's live-chats list for entries whose chatId field names this chat
                // and removes them, so a chat the user has joined no longer shows up among
                // getJoinableChats results. Each removal is started for its match and is not
                // awaited.
                RxFirebaseDatabase.observeSingleValueEvent(
                    firebaseDatabase.getReference().child(FIREBASE_REF_USERS).child(userUID).child(
                        FIREBASE_REF_LIVE_CHATS)
                ) { snapshot ->
                    if (!snapshot.exists()) {
                        // With no live-chats node, the Maybe emits (false, null) even though the
                        // three writes above have already been issued.
                        return@observeSingleValueEvent Pair(false, null)
                    }

                    val existingChats = snapshot.value as HashMap<String, Any>
                    for (id in existingChats.keys) {
                        val populatedMap = existingChats[id] as HashMap<String, Any>
                        // An empty entry has no chatId, so it is skipped before the String cast
                        // below.
                        if (populatedMap.isEmpty()) {
                            continue
                        }
                        // Matching uses the stored chatId field and removal uses the entry key id,
                        // because the code does not treat the entry key as the chat ID.
                        val valueChatId = populatedMap["chatId"] as String
                        if (valueChatId == chatId) {
                            firebaseDatabase.getReference().child(FIREBASE_REF_USERS).child(userUID).child(FIREBASE_REF_LIVE_CHATS).child(id).removeValue { error, _ ->
                                if (error != null) {
                                    error.message
                                }
                            }
                        }
                    }

                    // This success result does not depend on whether any live-chat entry matched.
                    Pair(true, null)
                }
            } else {
                // A rejected join emits false with its reason.
                Maybe.create { emitter ->
                    emitter.onSuccess(Pair(false, reason))
                }
            }
        }
    }

    /**
     * Creates a private chat record under a push key and links both users to it through mirrored
     * entries under FIREBASE_REF_PRIVATE_USER_CHATS, each of which shows the other user's name and
     * avatar. userUID and friendUID must be present in userParams because they are unwrapped with
     * !! below. The names and avatar URLs default to empty strings.
     */
    override fun createPrivateChat(
        userParams: HashMap<String, String>
    ): Maybe<Pair<Boolean, String?>> {

        val userUID = userParams["userUID"]
        val friendUID = userParams["friendUID"]
        val userName = userParams["userName"] ?: ""
        val friendDisplayName = userParams["friendName"] ?: ""
        val userAvatarUrl = userParams["userAvatarUrl"] ?: ""
        val friendAvatarUrl = userParams["friendAvatarUrl"] ?: ""
        // Set the chat object data
        val timestamp = System.currentTimeMillis()
        // The chat starts in PendingMessage status with both members flagged true. The timestamp
        // comes from the device clock, not from the server.
        val chatParams = hashMapOf<String, Any>(
            "status" to "PendingMessage",
            "timestamp" to timestamp,
            "members" to hashMapOf(
                userUID to true,
                friendUID to true
            )
        )

        // Create the new chat
        val newPrivateChatID = this.firebaseDatabase.reference.child(
            Constants.FIREBASE_REF_PRIVATE_CHATS).push().key

        // push() only generates a key on the client, so the chat record exists once this
        // updateChildren call is sent.
        if (newPrivateChatID != null) {
            this.firebaseDatabase.reference.child(
                Constants.FIREBASE_REF_PRIVATE_CHATS).child(newPrivateChatID).updateChildren(chatParams)
        }

        // Each user's entry stores the other user's name and avatar, so userUID's listing shows
        // the friend and the friend's listing shows userUID.
        val currentUserChatParams = hashMapOf(
            "status" to "PendingMessage",
            "chatId" to newPrivateChatID!!,
            "name" to friendDisplayName,
            "avatar" to friendAvatarUrl
        )

        val friendUserChatParams = hashMapOf(
            "status" to "PendingMessage",
            "chatId" to newPrivateChatID,
            "name" to userName,
            "avatar" to userAvatarUrl
        )

        // The entries are keyed userUID then friendUID, and friendUID then userUID, which are the
        // paths that existsPrivateChat, getPrivateChatData and getPrivateChats read.
        this.firebaseDatabase.reference.child(Constants.FIREBASE_REF_PRIVATE_USER_CHATS)
            .child(userUID!!).child(friendUID!!).updateChildren(currentUserChatParams)
        this.firebaseDatabase.reference.child(Constants.FIREBASE_REF_PRIVATE_USER_CHATS)
            .child(friendUID).child(userUID).updateChildren(friendUserChatParams)

        // Emits success right away. The result shows only that a key was generated, not that any
        // write completed.
        return Maybe.create { emitter ->
            emitter.onSuccess(Pair(true, newPrivateChatID))
        }
    }

    /**
     * Removes a single message under the chat's messages node. The listener hears success, or the
     * DatabaseError details string on failure.
     */
    override fun deleteChatMessage(
        chatId: String,
        chatMessageKey: String,
        deleteCompletionListener: DeleteCompletionListener
    ) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).child(
            chatMessageKey).removeValue { error, reference ->
            if (error != null) {
                deleteCompletionListener.onDeleteError(error.details!!)
            } else {
                deleteCompletionListener.onDeleteSuccess()
            }
        }
    }

    /**
     * Removes the chat's whole messages node, which deletes every message in it with one write.
     */
    override fun deleteChatMessages(chatId: String, deleteCompletionListener: DeleteCompletionListener) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).removeValue { error, reference ->
            if (error != null) {
                deleteCompletionListener.onDeleteError(error.details!!)
            } else {
                deleteCompletionListener.onDeleteSuccess()
            }
        }
    }

    /**
     * Removes one entry from the user's live-chats list. Here chatId is the entry key, whereas
     * addUserToChat matches entries on their stored chatId field.
     */
    override fun deleteJoinableChat(
        userUID: String,
        chatId: String,
        deleteCompletionListener: DeleteCompletionListener
    ) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_USERS).child(userUID).child(
            FIREBASE_REF_LIVE_CHATS).child(chatId).removeValue { error, reference ->
            if (error != null) {
                deleteCompletionListener.onDeleteError(error.details!!)
            } else {
                deleteCompletionListener.onDeleteSuccess()
            }
        }
    }

    /**
     * Looks up the userUID to friendUID link that createPrivateChat writes. Emits (false, null)
     * when the link is absent, otherwise (true, chatId), using an empty string when the entry has
     * no string chatId.
     */
    override fun existsPrivateChat(
        userUID: String,
        friendUID: String
    ): Maybe<Pair<Boolean, String?>> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            firebaseDatabase.reference.child(Constants.FIREBASE_REF_PRIVATE_USER_CHATS).child(userUID).child(friendUID)
        ) { snapshot ->
            if (!snapshot.exists()) {
                return@observeSingleValueEvent Pair(false, null)
            }

            val chatBundle = snapshot.value as HashMap<String, Any>
            Pair(true, chatBundle["chatId"] as? String ?: "")
        }
    }

    /**
     * Emits the UIDs that are keys under the chat's active-members node. The stored values, such
     * as the true that addUserToChat writes, are ignored.
     */
    override fun getChatActiveMembers(chatId: String): Maybe<List<String?>> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            firebaseDatabase.reference.child(Constants.FIREBASE_REF_ACTIVE_MEMBERS).child(chatId)
        ) { snapshot ->
            snapshot.children.map { it.key }
        }
    }

    /**
     * Reads the chat record once and maps it into FirebaseChatModel, then sets firebaseId, status
     * and type from the raw snapshot, converting the stored strings with fromString. Emits None
     * when the record is absent, and on cancellation emits an error that carries the DatabaseError
     * details.
     */
    override fun getChatData(chatId: String): Maybe<Optional<FirebaseChatModel>> {
        val ref = firebaseDatabase.reference.child(Constants.FIREBASE_REF_CHATS).child(chatId)

        return Maybe.create<Optional<FirebaseChatModel>> { emitter ->
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val chatData: FirebaseChatModel? = snapshot.getValue(FirebaseChatModel::class.java)
                        // The record's key is not part of its stored value, so the ID is copied in
                        // from the argument.
                        chatData?.firebaseId = chatId

                        // When status or type is absent, the mapped fields keep whatever
                        // FirebaseChatModel gave them.
                        val chatStatusObject = snapshot.child("status").value
                        chatStatusObject?.let {
                            chatData?.status = ChatStatus.fromString(chatStatusObject as String)
                        }

                        val chatTypeObject = snapshot.child("type").value
                        chatTypeObject?.let {
                            chatData?.type = ChatType.fromString(chatTypeObject as String)
                        }
                        // Wrapping the result in Some or None lets callers such as getChats tell a
                        // missing chat from a found one without putting null into the stream,
                        // which an RxJava Maybe does not allow.
                        emitter.onSuccess(Optional.Some(chatData!!))
                    } else {
                        emitter.onSuccess(Optional.None)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    emitter.onError(Throwable(error.details))
                }

            })
        }
    }

    /**
     * Labels every member of the chat relative to the current user. In GROUP chats, members on the
     * current user's side become DATER_FRIEND and members on the other side become DATEE_FRIEND.
     * In DATERS chats the current user is OWN and everyone else is MATCH. Any other chat type
     * yields an empty map.
     */
    override fun getChatMembers(
        chatId: String,
        chatType: ChatType,
        currentUserId: String
    ): Maybe<Map<String, ChatMessageType>> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MEMBERS).child(chatId)
        ) { snapshot ->
            val chatMembers: MutableMap<String, ChatMessageType> = hashMapOf()
            val chatMembersInfo: HashMap<String, String> = snapshot.value as HashMap<String, String>

            when (chatType) {
                ChatType.GROUP -> {
                    // snapshot.key is the chat ID. For example, 'A-B' splits into [A, B] with A as
                    // the dater, and a key with any other number of parts returns the empty map.
                    val mainChatMembers: List<String> = snapshot.key!!.split("-").map { it.trim() }
                    if (mainChatMembers.count() != 2) {
                        return@observeSingleValueEvent chatMembers
                    }
                    val dater: String = mainChatMembers.first()
                    val currentUserClan = chatMembersInfo.filter { it.key == currentUserId }
                    // isUserDater is true when the current user's clan value equals the first ID.
                    // keys.first() requires the current user to be present in the member map.
                    val isUserDater: Boolean = currentUserClan[currentUserClan.keys.first()] == dater
                    // Worked case: with key 'A-B' and the current user in clan B, isUserDater is
                    // false, so clan-B members become DATER_FRIEND and clan-A members become
                    // DATEE_FRIEND. The current user's own side is always labelled DATER_FRIEND.
                    for ((chatMemberUID, clanDaterId) in chatMembersInfo) {

                        if (isUserDater) {
                            if (clanDaterId == dater) {
                                chatMembers[chatMemberUID] = ChatMessageType.DATER_FRIEND
                            } else {
                                chatMembers[chatMemberUID] = ChatMessageType.DATEE_FRIEND
                            }
                        } else {
                            if (clanDaterId == dater) {
                                chatMembers[chatMemberUID] = ChatMessageType.DATEE_FRIEND
                            } else {
                                chatMembers[chatMemberUID] = ChatMessageType.DATER_FRIEND
                            }
                        }
                    }
                }
                ChatType.DATERS -> {
                    // Clan values play no part here; only each member key is compared with
                    // currentUserId.
                    for ((chatMemberUID, _) in chatMembersInfo) {
                        if (chatMemberUID == currentUserId) {
                            chatMembers[chatMemberUID] = ChatMessageType.OWN
                        } else {
                            chatMembers[chatMemberUID] = ChatMessageType.MATCH
                        }
                    }
                }
                else -> {

                }
            }

            return@observeSingleValueEvent chatMembers
        }
    }

    /**
     * Reads only the type field of the chat record and converts its string with
     * ChatType.fromString.
     */
    override fun getChatType(chatId: String): Maybe<ChatType> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            this.firebaseDatabase.reference.child(FIREBASE_REF_CHATS).child(chatId).child(
                FIREBASE_REF_CHAT_TYPE)
        ) { snapshot ->
            ChatType.fromString(snapshot.value as String)
        }
    }

    /**
     * Pages through the user's user-chats index with getChatKeys, loads every chat record in
     * parallel with getChatData, and merges in the per-user badge and canEnter flag. Maybe.zip
     * keeps source order, so element i of the zipped array matches chatInfoList[i]. Chats whose
     * record is missing come back as None and are dropped.
     */
    override fun getChats(
        userId: String,
        limit: Int,
        offset: String?
    ): Maybe<List<FirebaseChatModel>> {
        return getChatKeys(userId, limit, offset).flatMap { chatInfoList ->
            Maybe.zip(chatInfoList.map { getChatData(it.chatId) }, {
                // The zipper receives an array of Any?, so each element is cast back to Optional
                // before it is unwrapped.
                val chatList: MutableList<FirebaseChatModel> = mutableListOf()
                it.forEachIndexed { index: Int, value: Any? ->
                    val filterValue = (value as Optional<FirebaseChatModel>).getOrNull()
                    if (filterValue != null) {
                        // badge and isActiveForUser come from the user's index entry rather than
                        // from the chat record, because they differ from user to user.
                        chatList += filterValue.apply {
                            this.badge = chatInfoList[index].badge
                            this.isActiveForUser = chatInfoList[index].canEnter
                        }
                    }
                }
                chatList
            })
        }
    }

    /**
     * Emits the clan dater ID stored for the user under the chat's members node, which is the
     * friendId value that addUserToChat writes.
     */
    override fun getClanInChat(chatId: String, userUID: String): Maybe<String> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            this.firebaseDatabase.reference
                .child(FIREBASE_REF_CHAT_MEMBERS).child(chatId).child(userUID)
        ) { snapshot -> snapshot.value as String }
    }

    /**
     * Pages through the user's live-chats list in key order, taking limit entries from the start,
     * or from offset when one is given.
     */
    override fun getJoinableChats(
        userId: String,
        limit: Int,
        offset: String?
    ): Maybe<List<FirebaseJoinableChatModel>> {
        var ref =
            firebaseDatabase.getReference()
                .child(FIREBASE_REF_USERS)
                .child(userId)
                .child(FIREBASE_REF_LIVE_CHATS)
                .orderByKey()
                .limitToFirst(limit)

        // startAt is inclusive, so passing a page's last key as offset repeats that entry first.
        // For example, keys a to e with limit 3 and offset c give c, d, e.
        if (!offset.isNullOrEmpty()) {
            ref = ref.startAt(offset)
        }

        // Each child becomes a FirebaseJoinableChatModel whose firebaseId is the entry key, which
        // is the value deleteJoinableChat expects as its chatId.
        return RxFirebaseDatabase.observeSingleValueEvent(ref) { snapshot ->
            snapshot.children.map { child ->
                child.getValue(
                    FirebaseJoinableChatModel::class.java
                )!!.apply { firebaseId = child.key!! }
            }
        }
    }


    /**
     * Fetches the newest deal request and the newest cancelled deal as Optionals, merges them,
     * sorts them and emits the last one, so the result is whichever is more recent. None sorts
     * first, so a present message wins over an absent one, and the result is None when both are
     * absent.
     */
    override fun getLastDeal(chatId: String): Maybe<Optional<ChatMessage>> {
        return getLastDealMessage(chatId, false).mergeWith(
            getLastDealMessage(chatId, true)
        ).sorted { t1, t2 ->
            when {
                t1.isNone() -> -1
                t2.isNone() -> 1
                t2.isNone() && t1.isNone() -> -1
                else -> t1.get().timestamp.compareTo(t2.get().timestamp)
            }
        }.lastElement()
    }

    /**
     * Reads the current user's link entry for the friend and maps it into a FirebaseChatModel
     * typed FRIEND with the given chatId. It returns the model together with the friend's name and
     * avatar from the same entry, or (null, "", "") when the entry is missing.
     */
    override fun getPrivateChatData(chatId: String, currentUserId: String, privateUserUID: String): Maybe<Triple<FirebaseChatModel?, String, String>> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            this.firebaseDatabase.reference.child(FIREBASE_REF_PRIVATE_USER_CHATS).child(currentUserId).child(privateUserUID)
        ) { snapshot ->
            if (!snapshot.exists()) {
                return@observeSingleValueEvent Triple(null,"","")
            }

            val chat = snapshot.getValue(FirebaseChatModel::class.java)
            chat?.type = ChatType.FRIEND
            chat?.firebaseId = chatId

            val chatStatusObject = snapshot.child("status").value
            chatStatusObject?.let {
                chat?.status = ChatStatus.fromString(chatStatusObject as String)
            }

            val friendAvatar = snapshot.child("avatar").value as String
            val friendDisplayName = snapshot.child("name").value as String

            Triple(chat!!, friendDisplayName, friendAvatar)
        }
    }

    /**
     * Pages through the user's private-user-chats entries by friend UID key, maps each into
     * FirebasePrivateChatModel, and keeps only chats whose status is neither DELETED nor
     * PENDING_MESSAGE.
     */
    override fun getPrivateChats(userId: String, limit: Int, offset: String?): Maybe<List<FirebasePrivateChatModel>> {
        var ref =
            firebaseDatabase.getReference().child(FIREBASE_REF_PRIVATE_USER_CHATS).child(userId)
                .orderByKey().limitToFirst(limit)

        if (!offset.isNullOrEmpty()) {
            ref = ref.startAt(offset)
        }

        return RxFirebaseDatabase.observeSingleValueEvent(ref) { snapshot ->
            val mappedChats = snapshot.children.map { child ->
                val privateChat = child.getValue(FirebasePrivateChatModel::class.java)!!

                val chatStatusObject = child.child("status").value
                chatStatusObject?.let {
                    privateChat.status = ChatStatus.fromString(chatStatusObject as String)
                    // The entry key is the friend UID, because entries are stored under the user
                    // and then under the friend. It is copied only for statuses that stay visible
                    // after the filter below.
                    privateChat.userUID = if (privateChat.status != ChatStatus.DELETED && privateChat.status != ChatStatus.PENDING_MESSAGE) child.key!! else ""
                }

                privateChat
            }

            // The filter runs after limitToFirst, so a page can hold fewer than limit chats. For
            // example, limit 10 with 3 pending entries returns 7.
            mappedChats.filter { it.status != ChatStatus.DELETED && it.status != ChatStatus.PENDING_MESSAGE }
        }
    }

    /**
     * Loads a page of private chats, fetches each friend's ChatInfoUserModel in parallel, and
     * copies its dater_status onto the matching chat.
     */
    override fun getPrivateChatsWithDaterStatus(userId: String, limit: Int, offset: String?):  Maybe<List<FirebasePrivateChatModel>> {
        // This repository is built from the App-wide database instance, not from this class's
        // firebaseDatabase.
        val userRepository: UserRepository = UserFirebaseRepository(App.firebaseDatabaseInstance())
        return this.getPrivateChats(userId, limit, offset).flatMap { privateChatList ->
            val fetchRequests = privateChatList.map { chat ->
                userRepository.getChatInfoUserModel(chat.userUID)
            }
            Maybe.zip(fetchRequests) { usersInfoListWithDaterStatus ->
                val chatListWithDaterStatus: MutableList<FirebasePrivateChatModel> = mutableListOf()
                usersInfoListWithDaterStatus.forEachIndexed { _, any ->
                    val userInfo = any as ChatInfoUserModel
                    // For each user info, scans every chat for the same userUID and updates the
                    // last match. last() requires at least one chat to match.
                    val repeatingChats: MutableList<FirebasePrivateChatModel> = mutableListOf()
                    privateChatList.forEachIndexed { _, firebasePrivateChatModel ->
                        if (firebasePrivateChatModel.userUID == userInfo.uid) {
                            repeatingChats.add(firebasePrivateChatModel)
                        }
                    }
                    val updatedChat = repeatingChats.last()
                    updatedChat.dater_status = userInfo.dater_status
                    // The output order follows the zipped results, which follow privateChatList.
                    chatListWithDaterStatus.add(updatedChat)
                }
                chatListWithDaterStatus
            }
        }
    }

    /**
     * Queries the chat's messages by the isDeal or isCancelledDeal flag, keeps those equal to true
     * and takes the last one. Firebase orders equal values by key, so with push keys this is the
     * most recently pushed flagged message.
     */
    fun getLastDealMessage(chatId: String, isCancelledDeal: Boolean): Maybe<Optional<ChatMessage>> {
        val ref = this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId)
            .orderByChild(if (isCancelledDeal) "isCancelledDeal" else "isDeal")
            .equalTo(true)
            .limitToLast(1)

        return Maybe.create<Optional<ChatMessage>> { emitter ->
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val chatMessages: List<ChatMessage> = ChatMessageMapper.mapList(
                            snapshot
                        )

                        // limitToLast(1) leaves at most one child, so first() is that message.
                        emitter.onSuccess(Optional.Some(chatMessages.first()))
                    } else {
                        emitter.onSuccess(Optional.None)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    emitter.onError(Throwable(error.details))
                }
            })
        }
    }

    /**
     * Runs the same membership and clan-size checks as the first half of addUserToChat, but writes
     * nothing. Read or mapping failures become UNKNOWN_ERROR, and a read that completes without a
     * value becomes CHAT_NOT_EXIST, so the Maybe emits a pair in every case.
     */
    override fun isJoinToChatPossible(
        chatId: String,
        userUID: String,
        friendId: String
    ): Maybe<Pair<Boolean, ChatAdditionErrorReason?>> {
        return RxFirebaseDatabase.observeSingleValueEvent(
            firebaseDatabase.getReference()
                .child(FIREBASE_REF_CHAT_MEMBERS)
                .child(chatId)
        ) { snapshot ->
            val chatMembers =
                snapshot.value as HashMap<String, Any>
            if (chatMembers.keys.size <= 0) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.CHAT_NOT_EXIST)
            }

            if (chatMembers.keys.contains(userUID)) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.MEMBER_EXISTS)
            }

            // At most six members per dater's clan
            val daterNumberInChat = chatMembers.values.filter {
                it == friendId
            }
            if (daterNumberInChat.count() >= 6) {
                return@observeSingleValueEvent Pair(false, ChatAdditionErrorReason.CHAT_FULL)
            }

            Pair<Boolean, ChatAdditionErrorReason?>(true, null)
        }.onErrorReturn {
            Pair(false, ChatAdditionErrorReason.UNKNOWN_ERROR)
        }.defaultIfEmpty(Pair(false, ChatAdditionErrorReason.CHAT_NOT_EXIST))
    }

    /**
     * Pushes a system message flagged isCancelledDeal with a timestamp assigned by the server,
     * which getLastDealMessage finds through its isCancelledDeal query. The listener hears success
     * or the error details.
     */
    override fun sendCancelDeal(chatId: String, senderUID: String, cancelDealCompletionListener: CancelDealCompletionListener) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).push().setValue(
            hashMapOf(
                "isCancelledDeal" to true,
                "message" to "Cancel Deal",
                "senderUID" to senderUID,
                "senderDisplayName" to "Matchmaker",
                "timestamp" to ServerValue.TIMESTAMP
            )
        ) { error, reference ->
            if (error == null) {
                cancelDealCompletionListener.onCancelDealSuccess()
            } else {
                cancelDealCompletionListener.onCancelDealError(error.details)
            }
        }
    }

    /**
     * Pushes a message flagged isDeal that carries the requester's clan dater ID.
     * ServerValue.TIMESTAMP is filled in by the server, so getLastDeal compares server times for
     * both deal and cancel messages.
     */
    override fun sendDealRequest(
        chatId: String,
        senderUID: String,
        clanDaterId: String,
        sendDealRequestCompletionListener: SendDealRequestCompletionListener
    ) {
        this.firebaseDatabase.reference
            .child(FIREBASE_REF_CHAT_MESSAGES)
            .child(chatId)
            .push().setValue(
                hashMapOf(
                    "isDeal" to true,
                    "message" to "Deal",
                    "senderUID" to senderUID,
                    "requesterClanDaterId" to clanDaterId,
                    "senderDisplayName" to "Matchmaker",
                    "timestamp" to ServerValue.TIMESTAMP
                )
            ) { error, _ ->
                if (error == null) {
                    sendDealRequestCompletionListener.onSendDealRequestSuccess()
                } else {
                    sendDealRequestCompletionListener.onSendDealRequestError(error.details)
                }
            }
    }

    /**
     * Hands the notification to the ApiClient extension with the arguments unchanged; nothing is
     * written to the database here.
     */
    override fun sendNewChatMessageNotification(accountId: String, chatId: String, message: String, isPrivateChat: Boolean): Observable<NewChatMessageResponseModel> {
        return ApiClient.newChatMessage(
            accountId,
            chatId,
            message,
            isPrivateChat)
    }

    /**
     * Loads the chat record, picks the display name of the dater whose clan the new member joined,
     * and pushes a join notice. The work runs inside subscribe, so the call returns before the
     * message is written, and this message's timestamp comes from the device clock.
     */
    override fun sendNewUserJoinedTheChat(chatId: String, userUID: String, friendId: String) {
            this
                .getChatData(chatId)
                .subscribe { chatData ->
                    val chat = chatData.get()
                    // A friendId equal to the chat's daterAccountProfileId selects daterName, and
                    // any other value selects matchName.
                    val senderDisplayName =
                        if (chat.daterAccountProfileId == friendId) chat.daterName else chat.matchName
                    val message = "A friend of $senderDisplayName joined the chat"
                    firebaseDatabase.getReference()
                        .child(FIREBASE_REF_CHAT_MESSAGES)
                        .child(chatId)
                        .push()
                        .setValue(
                            hashMapOf(
                                "isNewUserJoining" to true,
                                "message" to message,
                                "senderUID" to userUID,
                                "senderDisplayName" to senderDisplayName,
                                "timestamp" to System.currentTimeMillis()
                            )
                        )
                }
    }

    /**
     * Streams child events under the chat's members node and turns each added member into a
     * ChatMemberModel. Members in the first ID's clan become DATER_FRIEND and all others
     * DATEE_FRIEND; for example, chatId 'A-B' with a new member in clan B gives DATEE_FRIEND.
     * Firebase reports existing children as added when the listener attaches, so the current
     * members come through first.
     */
    override fun startListeningForNewChatMembers(chatId: String): Flowable<ChatMemberModel> {
        val clanDaterIds = chatId.split("-")

        return RxFirebaseDatabase.observeChildEvent(
            this.firebaseDatabase
                .reference
                .child(FIREBASE_REF_CHAT_MEMBERS)
                .child(chatId)
        ).filter { firebaseChildEvent ->
            val snapshot = firebaseChildEvent.value as DataSnapshot
            val userDaterId = snapshot.value as String
            val newUserUID = snapshot.key
            // When the chat ID does not split into exactly two parts, every event is dropped.
            // Changed, removed and moved events are dropped as well, as are entries with an empty
            // key or clan.
            clanDaterIds.size == 2 &&
                firebaseChildEvent.eventType == RxFirebaseChildEvent.EventType.ADDED &&
                !newUserUID.isNullOrEmpty() && userDaterId.isNotEmpty()
        }.map { firebaseChildEvent ->
            val snapshot = firebaseChildEvent.value as DataSnapshot
            val userDaterId = snapshot.value as String
            val newUserUID = snapshot.key!!
            // Unlike getChatMembers, this label depends on the first dater's side and not on the
            // current user.
            if (clanDaterIds.first().equals(userDaterId)) {
                ChatMemberModel(newUserUID, ChatMessageType.DATER_FRIEND)
            } else ChatMemberModel(newUserUID, ChatMessageType.DATEE_FRIEND)
        }
    }

    /**
     * Sets highlight_new_friend to false on the user's link entry for the friend. updateChildren
     * writes only the listed key, so the other fields of the entry stay as they are. onComplete
     * receives (null, true) or (error details, false).
     */
    override fun updateHighlightNewFriend(userUID: String, friendID: String, onComplete: (String?, Boolean) -> Unit) {
        val childUpdates = hashMapOf<String, Any>(
            "highlight_new_friend" to false
        )

        return this.firebaseDatabase.reference
            .child(FIREBASE_REF_PRIVATE_USER_CHATS)
            .child(userUID)
            .child(friendID)
            .updateChildren(childUpdates) { error, reference ->
                if (error != null) {
                    onComplete(error.details, false)
                } else {
                    onComplete(null, true)
                }
            }
    }

    /**
     * Performs the same removal as the listener-based deleteChatMessages, but reports (null, true)
     * or (details, false) through the callback.
     */
    override fun deleteChatMessages(chatId: String, deleteCompletionBlock: (String?, Boolean) -> Unit) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).removeValue { error, reference ->
            if (error != null) {
                deleteCompletionBlock(error.details, false)
            } else {
                deleteCompletionBlock(null, true)
            }
        }
    }

    /**
     * Removes one message the same way as the listener-based overload and reports the result
     * through the callback.
     */
    override fun deleteChatMessage(
        chatId: String,
        chatMessageKey: String,
        deleteCompletionBlock: (String?, Boolean) -> Unit
    ) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).child(
            chatMessageKey).removeValue { error, reference ->
            if (error != null) {
                deleteCompletionBlock(error.details, false)
            } else {
                deleteCompletionBlock(null, true)
            }
        }
    }

    /**
     * Pushes the same cancel-deal message as the listener-based overload and reports (null, true)
     * or (details, false).
     */
    override fun sendCancelDeal(
        chatId: String,
        senderUID: String,
        cancelDealCompletionBlock: (String?, Boolean) -> Unit
    ) {
        this.firebaseDatabase.reference.child(FIREBASE_REF_CHAT_MESSAGES).child(chatId).push().setValue(
            hashMapOf(
                "isCancelledDeal" to true,
                "message" to "Cancel Deal",
                "senderUID" to senderUID,
                "senderDisplayName" to "Matchmaker",
                "timestamp" to ServerValue.TIMESTAMP
            )
        ) { error, reference ->
            if (error == null) {
                cancelDealCompletionBlock(null, true)
            } else {
                cancelDealCompletionBlock(error.details, false)
            }
        }
    }

    /**
     * Pages through the user's user-chats index by key and maps each entry into FirebaseChatInfo.
     * The entry key is copied into chatId because addUserToChat stores these entries under the
     * chat ID, and getChats then loads each chat record by that ID.
     */
    fun getChatKeys(
        userId: String,
        limit: Int,
        offset: String?
    ): Maybe<List<FirebaseChatInfo>> {
        var ref =
            firebaseDatabase.getReference().child(FIREBASE_REF_USERS).child(userId).child(
                FIREBASE_REF_USER_CHATS
            ).orderByKey().limitToFirst(limit)

        if (!offset.isNullOrEmpty()) {
            ref = ref.startAt(offset)
        }

        return RxFirebaseDatabase.observeSingleValueEvent(ref) { snapshot ->
            snapshot.children.map {
                val chatInfo = it.getValue(FirebaseChatInfo::class.java)
                chatInfo!!.chatId = it.key!!
                chatInfo
            }
        }
    }
}
