/*
 * Shows one chat and lets the user read, page through and send messages, and react to deal
 * requests. onViewCreated can first add the user to a group chat, then starts a chain of calls:
 * getChatInformation loads the chat model, getChatMembers (or the private branch) fills the member
 * roles, avatars are downloaded once, and loadChatMessages and showMessages fill the chat view and
 * start live listening. New messages from the live listener arrive in onItemAdded. The chain
 * shares the fields messages, earlierMessages, chatMembersTypes, chatMembersAvatars and chatModel,
 * so each step expects the one before it to have run. Deal messages, whether loaded or live, set
 * pending flags and show dialogs, and the toolbar title and menu are rebuilt as data arrives.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.isNotBlankOrEmpty
import com.bixlabs.bkotlin.isNotNullOrEmpty
import com.bixlabs.bkotlin.isNullOrEmpty
import com.bixlabs.bkotlin.random
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.logError
import com.synoria.datemyfriend.common.extensions.prepend
import com.synoria.datemyfriend.common.extensions.showError
import com.synoria.datemyfriend.common.extensions.toBitmap
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.chat.AcceptDealRequestModel
import com.synoria.datemyfriend.models.chat.AcceptDealResponseModel
import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatInfoUserModel
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatMessageType
import com.synoria.datemyfriend.models.chat.ChatStatus
import com.synoria.datemyfriend.models.chat.ChatType
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.badges.BadgeFirebaseRepository
import com.synoria.datemyfriend.networking.badges.BadgeRepository
import com.synoria.datemyfriend.networking.chat.AddValueCompletionListener
import com.synoria.datemyfriend.networking.chat.ChatRepository
import com.synoria.datemyfriend.networking.chat.acceptDealRequest
import com.synoria.datemyfriend.networking.chat.MessageRepository
import com.synoria.datemyfriend.networking.chat.firebase.ChatFirebaseRepository
import com.synoria.datemyfriend.networking.chat.firebase.MessageFirebaseRepository
import com.synoria.datemyfriend.networking.chat.realtime.DatabaseChangeListener
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeController
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeControllerImpl
import com.synoria.datemyfriend.networking.chat.realtime.SendDealRequestCompletionListener
import com.synoria.datemyfriend.networking.images.ImageDownloader
import com.synoria.datemyfriend.networking.profile.getUserProfile
import com.synoria.datemyfriend.networking.profile.UserRepository
import com.synoria.datemyfriend.networking.profile.firebase.UserFirebaseRepository
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.chat.chatscreen.mapper.ChatMessageViewModelMapper
import com.synoria.datemyfriend.ui.listener.ToolbarConfigurationListener
import com.synoria.datemyfriend.ui.profile.WingmanProfileFragment
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.facebook.drawee.view.SimpleDraweeView
import com.github.bassaer.chatmessageview.model.ChatActivityMessage
import com.github.bassaer.chatmessageview.model.ChatUser
import com.github.bassaer.chatmessageview.model.Message
import com.github.bassaer.chatmessageview.model.SortableMessage
import com.github.bassaer.chatmessageview.view.ChatView
import com.kennyc.view.MultiStateView

import io.michaelrocks.optional.Optional
import io.michaelrocks.optional.getOrNull
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives live messages through onItemAdded as the real-time controller's listener, and receives
 * "load earlier" clicks and the shouldShowLoadEarlier query from the chat view's message view.
 */
class ChatFragment : BaseFragment(), DatabaseChangeListener<ChatMessage>, Message.OnLoadEarlierMessagesListener {

    /**
     * The four repositories are created in onCreate over App.firebaseDatabaseInstance(). They are
     * lateinit, so any use before onCreate throws.
     */
    lateinit var messageRepository: MessageRepository
    lateinit var chatRepository: ChatRepository
    lateinit var badgeRepository: BadgeRepository
    lateinit var userRepository: UserRepository

    /**
     * Read from shared preferences in onCreate, defaulting to "". It is compared with each
     * message's senderUID to tell the user's own messages and deals from everyone else's.
     */
    lateinit var firebaseUid: String
    /**
     * Assigned at the start of getChatInformation, not in onCreate. The send-notification calls
     * and acceptDealRequest read it, so they depend on getChatInformation having run.
     */
    lateinit var accountId: String

    lateinit var senderDisplayName: String

    /**
     * Stays null until showMessages first calls startRealTimeListening, which is why onStart and
     * onStop go through safe calls.
     */
    var messageRealTimeController: MessagesRealTimeController? = null
    /**
     * Holds the host activity, cast in onAttach. The cast throws if the activity does not
     * implement ToolbarConfigurationListener.
     */
    var toolbarConfigurationListener: ToolbarConfigurationListener? = null

    /**
     * Set in onViewCreated. Besides the bubbles, these colours fill the round initials avatars
     * built in toSortableMessage: the right colour for own messages, the left colour for all
     * others.
     */
    private var rightBubbleColor: Int = 0
    private var leftBubbleColor: Int = 0

    /**
     * Set to true only in getChatInformation, when the loaded chat has type DATERS.
     * isDealAvailable reads it.
     */
    var isDatersChat = false

    /**
     * The progress bar inside the MultiStateView's loading layout. It is shown when loading starts
     * and hidden when a message page arrives.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Null until getChatInformation receives data. A null result there sends the user back, so
     * later steps use !! on it.
     */
    var chatModel: FirebaseChatModel? = null
    private var selectedMenuItem: MenuItem? = null
    /**
     * Set only by newInstance; it is not written to the arguments, so a recreated fragment has 0.
     * resetBadges subtracts it from the stored chats badge.
     */
    private var unreadCount: Int = 0

    /**
     * The number of messages asked for in each request. loadEarlierPage keeps one fewer than this.
     */
    private val pageSize = 15
    /**
     * Returned to the chat view through shouldShowLoadEarlier(). It is set from whether the
     * prefetched older page has any messages.
     */
    private var shouldShowLoadEarlier: Boolean = false
    private var chatTitle: String? = null

    private var addUserFriendAccountId: String = ""

    /**
     * When this is null, onViewCreated stops after the menu setup: no listeners are attached and
     * nothing loads.
     */
    var chatId: String? = null
    private var isPrivateChat: Boolean = false
    /**
     * Set by newInstance, by onCreate (default "") and by refreshChat. In private chats it is the
     * other member's uid; showProfilePerson also treats a blank value as "not a private chat".
     */
    lateinit var privateUserUid: String
    private var shouldAddUser = false
    /**
     * Maps a sender uid to that sender's role. toSortableMessage drops messages from senders
     * missing here, other than the user's own. The whole map is replaced by getChatMembers or by
     * the private-chat branch.
     */
    private var chatMembersTypes: HashMap<String, ChatMessageType> = hashMapOf()
    /**
     * Avatar bitmaps keyed by uid. resetChatView keeps them; refreshChat clears them. A non-empty
     * map makes the loaders skip downloading avatars again.
     */
    private var chatMembersAvatars: HashMap<String, Bitmap> = hashMapOf()
    private var privateUserAvatarUrl: String = ""
    private var privateChatName: String = ""

    /**
     * Each loadChatMessages call adds the fetched blocked uids to this list. showMessages filters
     * out messages from any sender in it.
     */
    private var blockedUserIds: List<String> = emptyList()

    /**
     * Filled from string arrays in onViewCreated. showMessages picks one entry at random for the
     * empty-chat subtitle, so each array must be non-empty.
     */
    private var daterEmptyMessages = emptyList<String>()
    private var wingmanEmptyMessages = emptyList<String>()

    /**
     * Set by handleDealMessage when a deal message from someone else (received) or from the user
     * (sent) is seen. onSendDealRequestClick reads the flags to choose which dialog to show.
     */
    private var dealReceivedPending = AtomicBoolean(false)
    private var dealSentPending = AtomicBoolean(false)

    /**
     * Every message taken in, loaded or live. onItemAdded uses contains to ignore duplicates, and
     * isDealAvailable and fetchLastDeal check it for emptiness.
     */
    private var messages: MutableList<ChatMessage>? = mutableListOf()
    /**
     * The prefetched page older than the oldest message shown. When it is non-empty,
     * loadChatMessages shows it instead of fetching a new page.
     */
    private var earlierMessages: MutableList<ChatMessage>? = mutableListOf()

    companion object {

        // Argument keys. newInstance and refreshChat write them, and onCreate reads them back.
        const val PARAM_CHAT_ID = "param_chat_id"
        const val PARAM_IS_PRIVATE_CHAT = "param_is_private_chat"
        const val PARAM_PRIVATE_CHAT_USER_ID = "param_private_chat_user_id"
        const val PARAM_SHOULD_ADD_USER = "param_should_add_user"
        const val PARAM_ADD_USER_ACCOUNT_ID = "param_add_user_account_id"

        // The private-chat and add-user parameters default to "" and false, so a plain group chat
        // needs only chatId and isPrivateChat.
        fun newInstance(
            chatId: String,
            isPrivateChat: Boolean,
            privateUserUid: String = "",
            shouldAddUser: Boolean = false,
            addUserFriendAccountId: String = "",
            countMessageUnread: Int = 0
        ): ChatFragment {
            // The fields are set directly and the arguments bundle mirrors all of them except
            // unreadCount. onCreate reads them back from the arguments when the fragment is
            // recreated.
            val chatFragment = ChatFragment()
            chatFragment.chatId = chatId
            chatFragment.isPrivateChat = isPrivateChat
            chatFragment.privateUserUid = privateUserUid
            chatFragment.shouldAddUser = shouldAddUser
            chatFragment.addUserFriendAccountId = addUserFriendAccountId
            chatFragment.unreadCount = countMessageUnread

            val args = Bundle()
            args.putString(PARAM_CHAT_ID, chatId)
            args.putBoolean(PARAM_IS_PRIVATE_CHAT, isPrivateChat)
            args.putString(PARAM_PRIVATE_CHAT_USER_ID, privateUserUid)
            args.putBoolean(PARAM_SHOULD_ADD_USER, shouldAddUser)
            args.putString(PARAM_ADD_USER_ACCOUNT_ID, addUserFriendAccountId)

            chatFragment.arguments = args
            return chatFragment
        }
    }

    /**
     * Runs before onCreate, so the toolbar listener is available to every later lifecycle step.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        toolbarConfigurationListener = context as ToolbarConfigurationListener
    }

    /**
     * Reloading from the arguments overwrites the fields newInstance set with the same values.
     * After refreshChat, they hold the chat it switched to.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString returns null when the key is missing, leaving chatId null, and
            // onViewCreated then returns early.
            chatId = it.getString(PARAM_CHAT_ID)
            isPrivateChat = it.getBoolean(PARAM_IS_PRIVATE_CHAT)
            privateUserUid = it.getString(PARAM_PRIVATE_CHAT_USER_ID, "")
            shouldAddUser = it.getBoolean(PARAM_SHOULD_ADD_USER)
            addUserFriendAccountId = it.getString(PARAM_ADD_USER_ACCOUNT_ID, "")
        }
        messageRepository = MessageFirebaseRepository(App.firebaseDatabaseInstance())
        chatRepository = ChatFirebaseRepository(App.firebaseDatabaseInstance())
        badgeRepository = BadgeFirebaseRepository(App.firebaseDatabaseInstance())
        userRepository = UserFirebaseRepository(App.firebaseDatabaseInstance())

        firebaseUid = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
        senderDisplayName = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FULL_NAME.value, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.chat_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loaded before the chatId check; only the empty-state branch of showMessages uses them.
        daterEmptyMessages = resources.getStringArray(R.array.empty_chat_messages_dater).toList()
        wingmanEmptyMessages = resources.getStringArray(R.array.empty_chat_messages_wingmen).toList()

        // The !! requires the MultiStateView layout to define a loading view that contains
        // progressBarLoading.
        progressBar = requireView().findViewById<MultiStateView>(R.id.multiStateView)
            .getView(MultiStateView.VIEW_STATE_LOADING)!!
            .findViewById(R.id.progressBarLoading)
        // Called before the chatId check, so the menu is created even when no chat is loaded.
        setHasOptionsMenu(true)
        if (chatId == null) {
            return
        }

        rightBubbleColor = ContextCompat.getColor(context!!, R.color.shamrock)

        leftBubbleColor = ContextCompat.getColor(context!!, R.color.shadow_green)

        with(requireView().findViewById<ChatView>(R.id.chat_room_view)) {
            setRightBubbleColor(rightBubbleColor)
            setRightMessageTextColor(Color.WHITE)

            setLeftMessageTextColor(Color.WHITE)
            setLeftBubbleColor(leftBubbleColor)

            setBackgroundColor(ContextCompat.getColor(this@ChatFragment.context!!, R.color.white))
            // The keyboard stays open after sending, so the user can type the next message.
            setAutoHidingKeyboard(false)
        }

        // Handles the send button shown in the empty state. After the first message is stored, it
        // switches to content and rebuilds the screen through resetChatView, so the message loads
        // through the normal path and live listening starts.
        requireView().findViewById<Button>(R.id.empty_chat_send_button).setOnClickListener {
            val editText: EditText = requireView().findViewById(R.id.empty_chat_message_view)
            val messageContent = editText.text
            // Empty text sends nothing; text made only of whitespace is still sent.
            if (messageContent.isNotEmpty()) {
                messageRepository.sendNewMessage(
                    chatId!!,
                    firebaseUid,
                    senderDisplayName,
                    messageContent.toString(),
                    isPrivateChat,
                    privateUserUid,
                    object : AddValueCompletionListener {
                        override fun onAddValueSuccess() {
                            editText.setText("")
                            requireView().findViewById<MultiStateView>(R.id.multiStateView)
                                .viewState = MultiStateView.VIEW_STATE_CONTENT
                            // The push notification is fire-and-forget: the success and error
                            // callbacks are both empty.
                            chatRepository.sendNewChatMessageNotification(
                                accountId,
                                chatId!!,
                                messageContent.toString(),
                                isPrivateChat
                            ).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ }, { })
                            resetChatView()
                        }

                        // On failure nothing changes, and the typed text stays in the box because
                        // it is cleared only on success.
                        override fun onAddValueError(message: String) {
                        }
                    })
            }
        }
        // This handler does not add the message to the view itself. Stored messages reach the list
        // through the live listener's onItemAdded.
        requireView().findViewById<ChatView>(R.id.chat_room_view).setOnClickSendButtonListener {
            // Read before the input is cleared below, which happens before the write completes.
            val inputText = requireView().findViewById<ChatView>(R.id.chat_room_view).inputText
            messageRepository.sendNewMessage(
                chatId!!,
                firebaseUid,
                senderDisplayName,
                inputText,
                isPrivateChat,
                privateUserUid,
                object : AddValueCompletionListener {
                    override fun onAddValueSuccess() {
                        chatRepository.sendNewChatMessageNotification(
                            accountId,
                            chatId!!,
                            inputText,
                            isPrivateChat
                        ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, { })
                    }

                    override fun onAddValueError(message: String) {
                        // The message was not stored: the text goes back into the input.
                        view?.findViewById<ChatView>(R.id.chat_room_view)?.setInputText(inputText)
                        showError(R.string.generic_error_message)
                    }
                })
            // The input is cleared at once, before the write completes.
            requireView().findViewById<ChatView>(R.id.chat_room_view).setInputText("")
        }
        // For group chats opened with shouldAddUser, the user is added first and the chat loads
        // only if that succeeds. Otherwise the user is sent back.
        if (!isPrivateChat && shouldAddUser) {
            // The progress bar stays visible while the membership call runs and is hidden before
            // the result is used.
            progressBar?.show()
            addUserToChat().subscribe { status ->
                progressBar?.hide()
                if (status) {
                    initializeChat()
                } else {
                    activity?.onBackPressed()
                }
            }
        } else {
            initializeChat()
        }
        // Badges are reset in both paths, whether or not the user ends up being added.
        resetBadges()
    }

    /**
     * Shows the progress bar and starts the loading chain. The bar is hidden when a message page
     * arrives in loadChatMessages or loadEarlierPage.
     */
    fun initializeChat() {
        progressBar?.show()
        getChatInformation()
    }

    /**
     * Stops the live listener and clears the messages, member roles and rendered views before
     * reloading. earlierMessages and chatMembersAvatars are kept (refreshChat clears them when it
     * switches chats), so loadChatMessages checks earlierMessages first, and a non-empty avatar
     * map skips the private-chat avatar download.
     */
    fun resetChatView() {
        messageRealTimeController?.stopListeningForNewMessages()
        messages?.clear()
        chatMembersTypes.clear()
        requireView().findViewById<ChatView>(R.id.chat_room_view).messageView.removeAll()
        initializeChat()
    }

    /**
     * Switching to the chat already shown does nothing. Otherwise the fields and the arguments are
     * updated, so a recreated fragment reopens the new chat, with shouldAddUser forced to false.
     * unreadCount is left unchanged.
     */
    fun refreshChat(chatId: String, isPrivateChat: Boolean = false, privateUserUid: String = "") {
        if (chatId == this.chatId) return
        this.chatId = chatId
        this.isPrivateChat = isPrivateChat
        this.privateUserUid = privateUserUid
        arguments?.apply {
            putString(PARAM_CHAT_ID, chatId)
            putBoolean(PARAM_IS_PRIVATE_CHAT, isPrivateChat)
            putString(PARAM_PRIVATE_CHAT_USER_ID, privateUserUid)
            putBoolean(PARAM_SHOULD_ADD_USER, false)
        }
        // The prefetched page and the avatars belong to the previous chat, so they are dropped
        // here; resetChatView alone would keep them.
        earlierMessages?.clear()
        chatMembersAvatars.clear()
        resetChatView()
    }

    /**
     * Any earlier controller is stopped before it is replaced, so only one listener feeds
     * onItemAdded. The fragment is added as listener before listening starts, so no event is
     * missed. Messages already shown that the listener reports again are ignored by the contains
     * check in onItemAdded.
     */
    private fun startRealTimeListening(chatId: String) {
        val databaseReference = App.firebaseDatabaseInstance()
        messageRealTimeController?.stopListeningForNewMessages()
        messageRealTimeController = MessagesRealTimeControllerImpl(databaseReference, chatId, null, 1, isPrivateChat).apply {
            addListener(this@ChatFragment)
        }
        messageRealTimeController?.startListeningForNewMessages()
    }

    /**
     * A 150dp square. With withMargins, the box is shifted 50dp left and down from a box without
     * margins; for example, at density 2.0 that is 300px square with 100px margins. showMessages
     * uses this for the two group-chat avatars.
     */
    private fun getAvatarLayoutParams(withMargins: Boolean): FrameLayout.LayoutParams {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)

        return FrameLayout.LayoutParams(width.toInt(), height.toInt()).apply {
            if (withMargins) {
                leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
                topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
            }
        }
    }

    /**
     * A 200dp square (400px at density 2.0), used when only one avatar is shown.
     */
    private fun getLargeAvatarLayoutParams(): FrameLayout.LayoutParams {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt()
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt()

        return FrameLayout.LayoutParams(width, height)
    }

    /**
     * Turns a stored message into what the chat view renders, or null when nothing should be
     * shown. The order of the branches matters: deal messages are never rendered, join and
     * cancelled-deal messages become activity lines, messages from unknown senders are dropped,
     * and the rest become bubbles. The bubbles use the cached avatar or round initials.
     */
    private fun toSortableMessage(message: ChatMessage): SortableMessage? {
        // Null when the fragment has no activity. The bubble branch uses !! on it.
        val largeAvatarSize = activity?.resources?.getDimensionPixelSize(R.dimen.chat_avatar_size)
        var mUser: ChatUser

        return when {
            message.isDeal != null -> null
            message.isNewUserJoining != null -> {
                // The user's own join message gets a fixed text; anyone else's join uses the
                // stored message text.
                when (message.senderUID) {
                    firebaseUid -> {
                        ChatActivityMessage.Builder()
                                .setMessage("You joined the chat")
                                .build()
                    }
                    else -> ChatActivityMessage.Builder()
                            .setMessage(message.message)
                            .build()
                }
            }
            message.isCancelledDeal != null -> {
                // getMessageType gives OWN for the user and the role map value for others.
                // DATER_FRIEND names the dater, and every other result, including null, names the
                // match.
                return when (getMessageType(message.senderUID)) {
                    ChatMessageType.OWN -> {
                        ChatActivityMessage.Builder()
                                .setMessage("A deal attempt has been cancelled by you.")
                                .build()
                    }
                    ChatMessageType.DATER_FRIEND -> {
                        ChatActivityMessage.Builder()
                                .setMessage("A deal attempt has been cancelled by a friend of ${chatModel?.daterName}.")
                                .build()
                    }
                    else -> {
                        ChatActivityMessage.Builder()
                                .setMessage("A deal attempt has been cancelled by a friend of ${chatModel?.matchName}.")
                                .build()
                    }
                }
            }
            // Until chatMembersTypes is filled, every message from someone other than the user
            // lands here and is skipped.
            chatMembersTypes[message.senderUID] == null &&
                firebaseUid != message.senderUID -> null
            else -> {
                // The mapper is told whether the user sent the message; the result's type decides
                // the bubble side below.
                val chatMessageViewModel = ChatMessageViewModelMapper.map(message, firebaseUid == message.senderUID)

                // Messages whose mapped sender name is empty are not shown.
                if (chatMessageViewModel.senderDisplayName == "") {
                    return null
                }
                val isSender = chatMessageViewModel.type == ChatMessageType.OWN

                val mDrawable = TextDrawable.builder().beginConfig()
                        .height(largeAvatarSize!!)
                        .width(largeAvatarSize)
                        .endConfig()
                        .buildRound(chatMessageViewModel.displayNameInitials, if (isSender) rightBubbleColor else leftBubbleColor)

                // Group chats always show initials. Other chats use the sender's cached avatar and
                // fall back to initials when it is missing. The chat user id is
                // senderId.hashCode().
                mUser = when (chatModel!!.type) {
                    ChatType.GROUP -> ChatUser(chatMessageViewModel.senderId.hashCode(), chatMessageViewModel.senderDisplayName, mDrawable.toBitmap())
                    else -> ChatUser(chatMessageViewModel.senderId.hashCode(), chatMessageViewModel.senderDisplayName, chatMembersAvatars[message.senderUID] ?: mDrawable.toBitmap())
                }

                Message.Builder()
                    .setUser(mUser)
                    .setUsernameVisibility(false)
                    .setRight(isSender)
                    .setText(chatMessageViewModel.text)
                    .build()
                }
        }
    }

    /**
     * Only the positive button accepts; any other button closes the dialog without action.
     */
    private fun showDealReceivedDialog() {
        ChatDialogs.displayDealReceivedMessage(requireActivity()) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    acceptDealRequest()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Sends the acceptance for this chat under the current accountId. On failure it logs, shows an
     * error and leaves the screen.
     */
    private fun acceptDealRequest() {
        ApiClient.acceptDealRequest(accountId, AcceptDealRequestModel(chatId!!))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onDealAccepted(response)
            }, { error ->
                logError(error.message!!)
                showError(R.string.error_accepting_deal_request)
                activity?.onBackPressed()
            })
    }

    /**
     * Deletes the chat's messages and then leaves the screen whether or not the deletion worked.
     * The error is shown only when it failed, after the back press.
     */
    private fun onDealAccepted(response: AcceptDealResponseModel) {
        chatRepository.deleteChatMessages(chatId!!) { dbError, success ->
            activity?.onBackPressed()
            if (!success) {
                logError(dbError!!)
                showError(R.string.error_accepting_deal_request)
            }
        }
    }

    /**
     * Only informs the user; the button callback does nothing.
     */
    private fun showDealSentDialog() {
        ChatDialogs.displayDealSentMessage(requireActivity()) { }
    }

    /**
     * Waits for fetchLastDeal and then reads the pending flags. Both the sent and the received
     * dialog can appear if both flags are set. The dialog that starts a new deal appears only when
     * neither is set.
     */
    private fun onSendDealRequestClick() {
        fetchLastDeal { status ->
            if (dealSentPending.get()) {
                showDealSentDialog()
            }
            if (dealReceivedPending.get()) {
                showDealReceivedDialog()
            }
            if (!dealSentPending.get() && !dealReceivedPending.get()) {
                ChatDialogs.displayDealInitMessage(requireActivity()) { which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            sendDealRequest()
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns OWN for the user, otherwise the role from chatMembersTypes, or null for a sender not
     * in the map.
     */
    private fun getMessageType(senderUID: String): ChatMessageType? {
        return when (senderUID) {
            firebaseUid -> ChatMessageType.OWN
            else -> chatMembersTypes[senderUID]
        }
    }

    /**
     * In private chats the title is the chat name from getPrivateChatData. The match sees the
     * dater's name, the dater sees the match's name, and anyone else sees both: daterName "anna"
     * and matchName "ben" give "Anna & Ben".
     */
    private fun buildToolbarTitle(): String = when {
        isPrivateChat -> chatTitle?.capitalize() ?: ""
        chatModel == null -> ""
        firebaseUid == chatModel!!.matchUID -> {
            chatModel!!.daterName?.capitalize() ?: ""
        }
        firebaseUid == chatModel!!.daterUID -> {
            chatModel!!.matchName?.capitalize() ?: ""
        }
        else -> {
            "${chatModel?.daterName?.capitalize()} & ${chatModel?.matchName?.capitalize()}"
        }
    }

    /**
     * getChatInformation calls this and passes the result to the toolbar listener once the chat
     * data has arrived.
     */
    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration(buildToolbarTitle(), true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        selectedMenuItem = item
        return when (item.itemId) {
            R.id.action_send_deal_request -> {
                onSendDealRequestClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The deal item's visibility is set in isDealAvailable's callback. When the callback is not
     * called, the item keeps the visibility from the menu resource. invalidateToolbarMenu reruns
     * this method.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.chat_menu, menu)
        isDealAvailable { status ->
            menu.findItem(R.id.action_send_deal_request).isVisible = status
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Restarts the listener that onStop stopped. Before the first showMessages the controller is
     * null and nothing happens.
     */
    override fun onStart() {
        super.onStart()
        if (messageRealTimeController?.isListeningForNewMessages() == false) {
            messageRealTimeController?.addListener(this)
            messageRealTimeController?.startListeningForNewMessages()
        }
    }

    override fun onStop() {
        super.onStop()
        messageRealTimeController?.stopListeningForNewMessages()
    }

    /**
     * totalItems is ignored. loadChatMessages sees the non-empty earlierMessages and shows that
     * page.
     */
    override fun onLoadEarlierMessagesClick(totalItems: Int) {
        loadChatMessages()
    }

    override fun shouldShowLoadEarlier() = shouldShowLoadEarlier

    /**
     * Duplicates, judged by ChatMessage equality, are ignored. A deal message sets its flag and
     * shows its dialog before rendering, where toSortableMessage returns null for it. A null
     * result adds nothing to the view, but the list still scrolls and the menu refreshes.
     */
    override fun onItemAdded(newItem: ChatMessage) {
        if (messages == null || messages!!.contains(newItem))
            return
        messages?.add(newItem)
        if (newItem.isDeal != null) {
            handleDealMessage(newItem)
        }
        when (val sortableMessage = toSortableMessage(newItem)) {
            is Message -> {
                requireView().findViewById<ChatView>(R.id.chat_room_view).send(sortableMessage)
            }
            is ChatActivityMessage -> {
                requireView().findViewById<ChatView>(R.id.chat_room_view).showChatActivityMessage(sortableMessage)
            }
        }
        scrollToBottom()
        invalidateToolbarMenu()
    }

    /**
     * Compares the sender with firebaseUid to tell a received deal from a sent one; a null request
     * changes nothing.
     */
    private fun handleDealMessage(request: ChatMessage?) {
        if (request != null && request.senderUID != firebaseUid) {
            dealReceivedPending.set(true)
            showDealReceivedDialog()
        } else if (request != null && request.senderUID == firebaseUid) {
            dealSentPending.set(true)
            showDealSentDialog()
        }
    }

    /**
     * Repository errors become (false, null), so this always emits a Boolean. A join message is
     * posted only after a successful add; a user who is already a member is let in without one.
     */
    fun addUserToChat(): Maybe<Boolean> =
        Maybe.create<Boolean> { emitter ->
            chatRepository.addUserToChat(chatId!!, firebaseUid, addUserFriendAccountId)
                .onErrorReturn {
                    Pair(false, null)
                }
                .subscribe { result: Pair<Boolean, ChatAdditionErrorReason?> ->
                    val (isUserAdded, errorReason) = result
                    if (isUserAdded) {
                        // The join message is sent without waiting for its result, and true is
                        // emitted right after the call.
                        chatRepository.sendNewUserJoinedTheChat(chatId!!, firebaseUid, addUserFriendAccountId)
                        emitter.onSuccess(true)
                    } else {
                        emitter.onSuccess(errorReason == ChatAdditionErrorReason.MEMBER_EXISTS)
                    }
                }
        }

    /**
     * accountId is read again from preferences on every load. A group or daters chat goes through
     * getChatMembers. A private chat sets its two roles directly, and both paths end in
     * loadChatMessages.
     */
    fun getChatInformation() {
        accountId =
            GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        when {
            // A load error becomes Optional.None, which leads to the back press below.
            !isPrivateChat && chatId != null -> chatRepository.getChatData(chatId!!)
                .onErrorReturn {
                    Optional.None
                }
                .subscribe { data: Optional<FirebaseChatModel> ->
                    this.chatModel = data.getOrNull()

                    if (chatModel == null) { activity?.onBackPressed(); return@subscribe }

                    toolbarConfigurationListener?.buildToolbar(buildLocalToolbarConfiguration())

                    // For daters chats the menu is rebuilt, so isDealAvailable runs again with
                    // isDatersChat set.
                    if (chatModel?.type == ChatType.DATERS) {
                        isDatersChat = true
                        invalidateToolbarMenu()
                    }

                    disableInputIfBlocked()
                    getChatMembers()
                }
            // Emits the model, the chat name and the other user's avatar URL. An error becomes a
            // null model, which sends the user back.
            isPrivateChat && chatId != null -> chatRepository.getPrivateChatData(chatId!!, firebaseUid, privateUserUid)
                .onErrorReturn {
                    Triple(null, "", "")
                }
                .subscribe { chatModelData ->
                    val (model, chatName, privateAvatar) = chatModelData
                    this.chatModel = model
                    this.chatTitle = chatName

                    if (chatModel == null) { activity?.onBackPressed(); return@subscribe }

                    toolbarConfigurationListener?.buildToolbar(buildLocalToolbarConfiguration())

                    disableInputIfBlocked()

                    invalidateToolbarMenu()

                    // Private chats have fixed roles: the user is OWN and the other uid is FRIEND,
                    // with no repository lookup.
                    chatMembersTypes = hashMapOf(Pair(firebaseUid, ChatMessageType.OWN), Pair(privateUserUid, ChatMessageType.FRIEND))

                    if (chatMembersAvatars.isEmpty()) {
                        val profileW100UrlPreference = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, "")
                        // The 100-wide profile picture is preferred; an empty preference falls
                        // back to the thumbnail URL.
                        val ownAvatar = if (profileW100UrlPreference != "") {
                            profileW100UrlPreference
                        } else {
                            GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, "")
                        }
                        // getFriendsAvatars takes both the URL and the storage key from
                        // keys.first() and keys.last(), so each bitmap is stored under the uid its
                        // URL came from, whatever the map's order.
                        val memberUrls = hashMapOf(Pair(firebaseUid, ownAvatar), Pair(privateUserUid, privateAvatar))
                        privateChatName = chatName
                        privateUserAvatarUrl = privateAvatar
                        getFriendsAvatars(memberUrls)
                    } else {
                        loadChatMessages()
                    }
                }
        }
    }

    /**
     * The cast requires the repository to emit a HashMap. In group chats the dater and match roles
     * are added on top of the fetched map before messages load.
     */
    fun getChatMembers() {
        chatRepository.getChatMembers(chatId!!, chatModel!!.type, firebaseUid)
            .subscribe { chatMembers: Map<String, ChatMessageType> ->
                chatMembersTypes = chatMembers as HashMap<String, ChatMessageType>

                when (chatModel!!.type) {
                    ChatType.GROUP -> {
                        chatMembersTypes[chatModel!!.daterUID] = ChatMessageType.DATER
                        chatMembersTypes[chatModel!!.matchUID] = ChatMessageType.MATCH

                        loadChatMessages()
                    }
                    // Daters chats download both avatars once and then load messages; later
                    // reloads reuse the cached bitmaps.
                    ChatType.DATERS -> {
                        if (chatMembersAvatars.isEmpty()) {
                            getDatersAvatars()
                        } else {
                            loadChatMessages()
                        }
                    }
                    else -> {
                    }
                }
            }
    }

    /**
     * Downloads both avatars. When a download comes back empty, the img_avatar bitmap is used
     * instead. Maybe.zip waits for both, and index 0 is the dater and index 1 the match, following
     * the list order.
     */
    fun getDatersAvatars() {
        if (chatModel?.type != ChatType.DATERS) return

        val daterAvatarMaybe = ImageDownloader()
            .getBitmapFromUrl(chatModel!!.daterAvatar, context!!)
            .defaultIfEmpty((resources.getDrawable(R.drawable.img_avatar, null) as BitmapDrawable).bitmap)

        val matchAvatarMaybe = ImageDownloader()
            .getBitmapFromUrl(chatModel!!.matchAvatar, context!!)
            .defaultIfEmpty((resources.getDrawable(R.drawable.img_avatar, null) as BitmapDrawable).bitmap)

        // The zip combiner gets an Array<Any>, which is why each element is cast back to Bitmap.
        Maybe.zip(
            listOf(daterAvatarMaybe, matchAvatarMaybe)) { avatars ->
            avatars
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { avatars ->
                chatMembersAvatars[chatModel!!.daterUID] = avatars[0] as Bitmap
                chatMembersAvatars[chatModel!!.matchUID] = avatars[1] as Bitmap

                loadChatMessages()
            }
    }

    /**
     * Works the same way as getDatersAvatars for the two private-chat members, with the fallback
     * bitmap for an empty download.
     */
    fun getFriendsAvatars(memberUrls: HashMap<String, String>) {
        val firstFriendAvatarMaybe = ImageDownloader()
            .getBitmapFromUrl(
                memberUrls[memberUrls.keys.first()] ?: "",
                context!!
            )
            .defaultIfEmpty((resources.getDrawable(R.drawable.img_avatar, null) as BitmapDrawable).bitmap)

        val secondFriendAvatarMaybe = ImageDownloader()
            .getBitmapFromUrl(
                memberUrls[memberUrls.keys.last()] ?: "",
                context!!
            )
            .defaultIfEmpty((resources.getDrawable(R.drawable.img_avatar, null) as BitmapDrawable).bitmap)

        Maybe.zip(
            listOf<Maybe<Bitmap>>(firstFriendAvatarMaybe, secondFriendAvatarMaybe)) { avatars ->
            avatars
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { avatars ->
                chatMembersAvatars[memberUrls.keys.first()] = avatars[0] as Bitmap
                chatMembersAvatars[memberUrls.keys.last()] = avatars[1] as Bitmap

                loadChatMessages()
            }
    }

    /**
     * Fetches blocked users, with errors and empty results giving an empty list, and then chooses
     * a source. A prefetched older page is shown when present; otherwise any messages already held
     * are shown again; otherwise the newest page is fetched.
     */
    fun loadChatMessages() {
        userRepository.getBlockedUsers(firebaseUid)
            .onErrorReturn {
                emptyList()
            }
            .defaultIfEmpty(emptyList())
            .subscribe { blockedUsers ->
                blockedUserIds += blockedUsers
                if (earlierMessages?.isNotNullOrEmpty()!!) {
                    // The "load earlier" control shows again once the page older than this one
                    // is prefetched and not empty.
                    shouldShowLoadEarlier = false
                    showMessages(earlierMessages!!)
                    // The oldest message of the page just shown gives the end point of the next
                    // older page.
                    loadEarlierPage(earlierMessages?.first()?.firebaseId!!) {
                        shouldShowLoadEarlier = it
                        requireView().findViewById<ChatView>(R.id.chat_room_view).messageView.setOnLoadEarlierMessagesListener(this)
                    }
                } else if(messages.isNotNullOrEmpty()) {
                    // This branch re-renders messages already held without fetching. The "load
                    // earlier" control stays hidden.
                    shouldShowLoadEarlier = false
                    showMessages(messages!!)
                } else {
                    // messages is empty in this branch, so the cursor is null and the newest page
                    // is requested.
                    messageRepository.getMessagesForChat(chatId!!, pageSize, messages?.firstOrNull()?.firebaseId, isPrivateChat)
                        .onErrorReturn { emptyList() }
                        .defaultIfEmpty(emptyList<ChatMessage>())
                        .subscribe { messages ->
                            progressBar?.hide()
                            // An empty chat goes straight to showMessages, which shows the empty
                            // state.
                            if (messages.isEmpty()) {
                                val chatView = requireView().findViewById<ChatView>(R.id.chat_room_view)
                                chatView.messageView.apply {
                                    setOnLoadEarlierMessagesListener(this@ChatFragment)
                                }
                                showMessages(messages)
                            } else {
                                // For a non-empty chat the older page is prefetched first, so
                                // shouldShowLoadEarlier is known before the messages are shown.
                                loadEarlierPage(messages.first().firebaseId) {
                                    shouldShowLoadEarlier = it
                                    val chatView = requireView().findViewById<ChatView>(R.id.chat_room_view)
                                    chatView.messageView.apply {
                                        setOnLoadEarlierMessagesListener(this@ChatFragment)
                                    }
                                    showMessages(messages)
                                }
                            }
                        }
                }
            }
    }

    /**
     * Requests up to pageSize messages ending at endAt and drops the last one, keeping at most 14
     * of 15. A page with a single message keeps none, so onComplete(false) hides the "load
     * earlier" control.
     */
    fun loadEarlierPage(endAt: String, onComplete: (Boolean) -> Unit) {
        messageRepository.getMessagesForChat(chatId!!, pageSize, endAt, isPrivateChat)
            .onErrorReturn {
                emptyList()
            }
            .defaultIfEmpty(emptyList())
            .subscribe { earlierPagingMessages ->
                progressBar?.hide()
                // The prefetched page is replaced, not added to, so earlierMessages only ever
                // holds the next older page.
                earlierMessages?.clear()
                earlierMessages?.addAll(earlierPagingMessages.dropLast(1))
                onComplete(earlierMessages!!.isNotEmpty())
            }
    }

    /**
     * For a non-empty batch, messages from blocked senders are removed, and the latest deal in the
     * batch sets its flag and shows its dialog. The batch is prepended to this.messages, and the
     * whole list is mapped and set on the view, so the view is rebuilt from the full list rather
     * than appended to. An empty batch shows the empty state.
     */
    private fun showMessages(messages: List<ChatMessage>) {
        if (!messages.isNullOrEmpty() && requireView().findViewById<MultiStateView>(R.id.multiStateView) != null) {
            requireView().findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_CONTENT

            val filteredMessages = messages.filter { message -> !blockedUserIds.contains(message.senderUID) }

            filteredMessages.lastOrNull { chatMessage -> chatMessage.isDeal != null }?.let {
                handleDealMessage(it)
            }

            val sortableMessages = mutableListOf<SortableMessage>()
            val previousMessages = this.messages?.toMutableList() ?: mutableListOf()
            this.messages?.prepend(filteredMessages)
            this.messages?.let { allMessages ->
                sortableMessages.addAll(allMessages.map { toSortableMessage(it) }.filterNotNull())
            }
            requireView().findViewById<ChatView>(R.id.chat_room_view).messageView.setMessages(sortableMessages)
            // Runs after every non-empty batch, including earlier pages. startRealTimeListening
            // stops the previous controller first.
            startRealTimeListening(chatId!!)
            scrollToBottom()
            invalidateToolbarMenu()
            return
        } else {
            // Live listening is not started in this branch. The empty-state send button reloads
            // through resetChatView once the first message is stored.
            requireView().findViewById<MultiStateView>(R.id.multiStateView)?.viewState = MultiStateView.VIEW_STATE_EMPTY

            when {
                // The branches are checked in order: group chats show both avatars offset; private
                // chats show the other user's avatar large with no subtitle; a dater sees the
                // match's avatar; a match sees the dater's. chatModel is non-null here because
                // getChatInformation returns early when it is null.
                chatModel!!.type == ChatType.GROUP -> {
                    requireView().findViewById<TextView>(R.id.empty_chat_title).hide()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).show()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).layoutParams = getAvatarLayoutParams(false)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).setImageURI(chatModel!!.daterAvatar)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).show()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).layoutParams = getAvatarLayoutParams(true)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).setImageURI(chatModel!!.matchAvatar)

                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).show()
                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).visibility = View.VISIBLE
                    // The index is picked from 0 until size; with five entries it is one of 0 to
                    // 4.
                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).text = wingmanEmptyMessages[(0 until wingmanEmptyMessages.size).random()]
                }
                isPrivateChat -> {
                    requireView().findViewById<TextView>(R.id.empty_chat_title).hide()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).show()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).layoutParams = getLargeAvatarLayoutParams()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).setImageURI(privateUserAvatarUrl)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).hide()

                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).hide()
                }
                firebaseUid == chatModel!!.daterUID -> {
                    requireView().findViewById<TextView>(R.id.empty_chat_title).hide()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).show()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).layoutParams = getLargeAvatarLayoutParams()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).setImageURI(chatModel!!.matchAvatar)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).hide()

                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).show()
                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).text = daterEmptyMessages[(0 until daterEmptyMessages.size).random()]
                }
                firebaseUid == chatModel!!.matchUID -> {
                    requireView().findViewById<TextView>(R.id.empty_chat_title).hide()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).show()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).layoutParams = getLargeAvatarLayoutParams()
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_dater_image).setImageURI(chatModel!!.daterAvatar)
                    requireView().findViewById<SimpleDraweeView>(R.id.empty_chat_match_image).hide()

                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).show()
                    requireView().findViewById<TextView>(R.id.empty_chat_subtitle).text = daterEmptyMessages[(0 until daterEmptyMessages.size).random()]
                }
            }
        }
        invalidateToolbarMenu()
    }

    private fun scrollToBottom() {
        val chatView = requireView().findViewById<ChatView>(R.id.chat_room_view)
        chatView.messageView.apply {
            scrollToEnd()
        }
    }

    /**
     * Group chats reset the badge by chatId, private chats by privateUserUid. The navigation badge
     * becomes the stored CHATS_BADGE minus unreadCount, with anything below 1 set to 0: 5 stored
     * and 3 unread gives 2, while 2 and 3 gives -1, which becomes 0. All callbacks are ignored.
     */
    @SuppressLint("CheckResult")
    private fun resetBadges() {
        if (!isPrivateChat) {
            // chatId!! is safe here only because onViewCreated returns early when chatId is null.
            if (firebaseUid.isNotBlankOrEmpty() && chatId!!.isNotBlankOrEmpty()) {
                badgeRepository.resetChatBadge(firebaseUid, chatId!!) { _: String?, _: Boolean ->
                }
            }
        } else {
            if (firebaseUid.isNotBlankOrEmpty() && chatId!!.isNotBlankOrEmpty()) {
                badgeRepository.resetPrivateChatBadge(firebaseUid, privateUserUid) { _: String?, _: Boolean ->
                }
            }
        }
        badgeRepository.updateNavigationBarBadgeValue(
            firebaseUid, BadgeType.CHATS,
            when (val currentValue = (GlobalSharedPreferences.getInt(GlobalPersistenceKeys.CHATS_BADGE.value, 0) - unreadCount)) {
                in 1..Int.MAX_VALUE -> currentValue
                else -> 0
            }) { _: String?, _: Boolean ->
        }
    }

    /**
     * The chat screen hides the bottom navigation bar.
     */
    override fun shouldShowBottomBar(): Boolean {
        return false
    }

    /**
     * Returns without sending unless the chat is loaded, the uid is known and the user is in
     * chatMembersTypes. The clan account from getClanInChat is used for the request and shadows
     * the accountId field inside the lambda. Success is silent; both error paths show
     * deal_request_error.
     */
    fun sendDealRequest() {
        if (chatModel == null) return
        if (firebaseUid.isEmpty()) return

        if (!chatMembersTypes.containsKey(firebaseUid)) return
        chatRepository.getClanInChat(chatId!!, firebaseUid)
            .subscribe({ accountId ->
                chatRepository.sendDealRequest(chatId!!, firebaseUid, accountId, object : SendDealRequestCompletionListener {
                    override fun onSendDealRequestError(message: String) {
                        showError(R.string.deal_request_error)
                    }

                    override fun onSendDealRequestSuccess() {
                    }
                })
            }, { error ->
                showError(R.string.deal_request_error)
            })
    }

    /**
     * Makes the activity rebuild its menu, which runs onCreateOptionsMenu and isDealAvailable
     * again.
     */
    private fun invalidateToolbarMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * Loads the profile off the main thread and opens it. Errors are only logged.
     */
    private fun openUserProfile(model: ChatInfoUserModel) {
        ApiClient.getUserProfile(model.profileId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                navigateToProfile(response)
            }, { error ->
                Log.e(Companion.TAG, "Error: $error")
            })
    }

    /**
     * Active daters open the dater profile tabs; everyone else opens the wingman profile.
     */
    private fun navigateToProfile(model: UserProfileResponseModel) {
        when {
            model.isActiveDater -> navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(model.userProfile.id),
                    true
            )
            else -> navigationManager?.replaceCurrentTabFragment(
                WingmanProfileFragment.newInstance(model.userProfile.id),
                    true
            )
        }
    }

    /**
     * Uses the private chat partner when one is set, otherwise the chat's match, or "" before the
     * chat loads. An empty lookup still opens a profile, using ChatInfoUserModel("", ""). Zipping
     * the single Maybe wraps it in an array; an error becomes an empty array, which opens nothing.
     */
    fun showProfilePerson() {

        val userProfileId = when {
            privateUserUid.isBlank() -> chatModel?.matchUID ?: ""
            else -> privateUserUid
        }

        userRepository.getChatInfoUserModel(userProfileId)
            .defaultIfEmpty(ChatInfoUserModel("", ""))
            .let { chatInfoUserModels ->
                Maybe.zip(
                    listOf(chatInfoUserModels)
                ) { profiles ->
                    profiles
                }
            }
            .onErrorReturn {
                emptyArray()
            }
            .subscribe { profiles ->
                if (profiles.isNotEmpty()) {
                    val profile = profiles[0] as ChatInfoUserModel
                    openUserProfile(profile)
                }
            }
    }

    /**
     * When messages is empty it reports false right away; a chat that is neither private nor
     * daters returns without calling onComplete.
     */
    fun isDealAvailable(onComplete: (Boolean) -> Unit) {
        if (messages?.isEmpty()!!) {
            onComplete(false)
            return
        }
        if (!isPrivateChat && !isDatersChat) {
            return
        }
        onComplete(false)
    }

    /**
     * Completes with true only when the chat's last deal was sent by a member whose role is
     * DATEE_FRIEND; no deal, or one from anyone else, gives false.
     */
    private fun fetchLastDeal(onComplete: (Boolean) -> Unit) {
        if (messages?.isEmpty()!!) {
            onComplete(false)
        }
        chatRepository.getLastDeal(chatId!!)
            .subscribe { lastDealMessage: Optional<ChatMessage> ->
                val lastDeal = lastDealMessage.getOrNull()
                if (lastDeal != null) {
                    val wingmen = chatMembersTypes.filterValues { it == ChatMessageType.DATEE_FRIEND }
                    onComplete(wingmen.containsKey(lastDeal.senderUID))
                } else {
                    onComplete(false)
                }
            }
    }

    /**
     * Only a BLOCKED chat status changes anything: the input box and the send button are disabled.
     * Other statuses leave the input as it is.
     */
    private fun disableInputIfBlocked() {
        if (chatModel?.status?.value == ChatStatus.BLOCKED.value) {
            requireView().findViewById<LinearLayout>(R.id.chat_room_view)?.findViewById<EditText>(R.id.inputBox)?.isEnabled = false
            requireView().findViewById<ChatView>(R.id.chat_room_view)?.setEnableSendButton(false)
        }
    }
}
