/*
 * Pins the rules and error paths beneath the chat jobs. Some tests drive HomeActivity as
 * ChatJobsTest does and check both the screen and the database through fb. Others call
 * repositories, realtime controllers, adapters or DMFDateFormat directly with hand-written
 * database entries. Every test starts from TestBackend.reset, and the one test that changes the
 * JVM default time zone restores it in a finally block.
 */
package com.synoria.datemyfriend.ui.chat

import android.widget.EditText
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.database.FirebaseDatabase
import com.kennyc.view.MultiStateView
import com.synoria.datemyfriend.FrescoBitmapReuseShadow
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.ui.chat.ChatPeople.await
import com.synoria.datemyfriend.ui.chat.ChatPeople.chatView
import com.synoria.datemyfriend.ui.chat.ChatPeople.fb
import com.synoria.datemyfriend.ui.chat.ChatPeople.row
import com.synoria.datemyfriend.ui.chat.ChatPeople.shown
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.bassaer.chatmessageview.view.ChatView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pchmn.materialchips.ChipsInput
import com.synoria.datemyfriend.models.chat.ChatAdditionErrorReason
import com.synoria.datemyfriend.models.chat.ChatMemberModel
import com.synoria.datemyfriend.models.chat.ChatMessage
import com.synoria.datemyfriend.models.chat.ChatStatus
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.chat.firebase.ChatFirebaseRepository
import com.synoria.datemyfriend.networking.chat.firebase.MessageFirebaseRepository
import com.synoria.datemyfriend.networking.chat.realtime.ChatRealTimeControllerImpl
import com.synoria.datemyfriend.networking.chat.realtime.DatabaseChangeListener
import com.synoria.datemyfriend.networking.chat.realtime.MessagesRealTimeControllerImpl
import com.synoria.datemyfriend.ui.chat.ChatPeople.text
import com.synoria.datemyfriend.ui.chat.friends.FriendsChatItemListener
import com.synoria.datemyfriend.ui.chat.friends.FriendsChatViewAdapter
import com.synoria.datemyfriend.ui.chat.wingmen.OngoingJoinableChatItemListener
import com.synoria.datemyfriend.ui.chat.wingmen.carouseljoinablechats.CarouselJoinableChatViewAdapter
import com.synoria.datemyfriend.ui.friends.Phones
import com.synoria.datemyfriend.ui.util.DMFDateFormat
import io.michaelrocks.optional.getOrNull
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The rules and error paths the chat jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrescoBitmapReuseShadow::class]) // Fresco decodes the chat avatars into pooled bitmaps
class ChatRulesTest {

    @Before
    fun setUp() = TestBackend.reset()

    /**
     * Looks for a visible ChatFragment among the child fragments of every added top-level
     * fragment; null means no chat screen is open.
     */
    private fun chatScreen(home: HomeActivity) = home.supportFragmentManager.fragments
        .flatMap { if (it.isAdded) it.childFragmentManager.fragments else emptyList() }.firstOrNull { it is ChatFragment && it.isVisible }

    /**
     * Clicks the carousel card, confirms the join dialog and runs a frame so the app's answer
     * appears.
     */
    private fun joinFromCarousel(home: HomeActivity) {
        row(home, R.id.chatWingmenRecicleView, "Dan & Meg", R.id.carrouselWingmenName).performClick()
        ChatPeople.confirmDialog()
        ChatPeople.frames()
    }

    @Test
    fun joiningAnswersAFullChatAMemberAndAMissingChat() {
        val dan = Person("Dan", dater = true)
        val meg = Person("Meg", dater = true)
        val will = Person("Will")
        ChatPeople.befriend(will, dan)
        val group = ChatPeople.match(dan, meg)
        // Five extra members under Dan's profile id fill Dan's side, so Will's join must be
        // refused as full.
        val members = FirebaseDatabase.getInstance().getReference("chat_members/$group")
        (1..5).forEach { members.child("wingman$it").setValue(dan.pid) } // Dan's clan: Dan and five friends

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        joinFromCarousel(home)
        // A refused join shows a CHAT_FULL toast, opens no chat screen and writes no membership
        // for Will.
        assertEquals(Constants.CHAT_FULL, await("the full-chat toast") { ShadowToast.getTextOfLatestToast() })
        assertNull(chatScreen(home))
        assertNull(fb("chat_members/$group/${will.uid}"))

        // Joined meanwhile from another phone: let in, without a second joined line.
        (1..5).forEach { members.child("wingman$it").removeValue() }
        // Writing Will as a member directly means the next join finds him already inside.
        members.child(will.uid).setValue(dan.pid)
        joinFromCarousel(home)
        await("the chat screen") { chatScreen(home) }
        await("the empty chat") { chatScreen(home)!!.requireView().findViewById<MultiStateView>(R.id.multiStateView).takeIf { it.viewState == MultiStateView.VIEW_STATE_EMPTY } }
        assertNull(fb("chat_messages/$group"))

        ChatPeople.back(home)
        ChatPeople.openChatTab(home)
        row(home, R.id.chatWingmenRecicleView, "Dan & Meg", R.id.carrouselWingmenName)
        // The card is on screen before the chat's records are deleted, so the join reaches a chat
        // that no longer exists.
        listOf("chats", "chat_members", "active_members").forEach { FirebaseDatabase.getInstance().getReference("$it/$group").removeValue() }
        // Clears the earlier CHAT_FULL toast, which would otherwise satisfy the await below at
        // once.
        ShadowToast.reset()
        joinFromCarousel(home)
        assertEquals(Constants.CHAT_NOT_EXIST, await("the missing-chat toast") { ShadowToast.getTextOfLatestToast() })
        assertNull(chatScreen(home))
    }

    @Test
    fun earlierPagesLoadUntilTheFirstMessage() {
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        (1..35).forEach { xan.say(group, "m$it") }

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        row(home, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        val chat = chatView(home)
        // Each pass waits for the messages from first onward: m21 to m35 on opening, then from m7,
        // then from m1. It taps load earlier between passes.
        for (first in listOf(21, 7, 1)) {
            await("messages from m$first") { shown(chat).takeIf { it == (first..35).map { n -> "m$n" } } }
            if (first > 1) await("the load-earlier control") { ChatPeople.loadEarlier(chat) }.performClick()
        }
        // Once m1 is shown, the load-earlier control must be hidden.
        ChatPeople.frames()
        assertNull(ChatPeople.loadEarlier(chat))
    }

    @Test
    fun blockedSendersAreHiddenAndABlockedChatTakesNoInput() {
        val dan = Person("Dan", dater = true)
        val meg = Person("Meg", dater = true)
        val will = Person("Will")
        val xan = Person("Xan")
        val yan = Person("Yan")
        val fay = Person("Fay")
        val group = ChatPeople.match(dan, meg)
        // Will joins in Dan's clan, while Xan and Yan join in Meg's.
        listOf(will to dan, xan to meg, yan to meg).forEach { (p, clan) -> p.joinAsPhone(group, clan) }
        yan.say(group, "buy now")
        xan.say(group, "hello")
        ChatPeople.befriend(will, fay)
        val private = ChatPeople.privateChat(fay, will)
        fay.say(private, "hi", privateWith = will)
        will.say(private, "hey", privateWith = fay)
        // Will blocks Yan, a group member, and Fay, his private-chat partner, before Home opens.
        ChatPeople.rest("POST", "AccountProfiles/${will.pid}/blocking/${yan.pid}", emptyMap<String, String>(), will.token)
        ChatPeople.rest("POST", "AccountProfiles/${will.pid}/blocking/${fay.pid}", emptyMap<String, String>(), will.token)

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        row(home, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        // Yan's message is hidden, yet the group chat still takes input.
        await("the group messages") { shown(chatView(home)).takeIf { it == listOf("hello") } }
        assertTrue(chatView(home).findViewById<EditText>(R.id.inputBox).isEnabled)

        ChatPeople.back(home)
        ChatPeople.openChatTab(home, "Friends")
        row(home, R.id.friendsChatsRecyclerView, "Fay").performClick()
        val chat = chatView(home)
        // In the blocked private chat only Will's own message shows, and the input is disabled.
        // The send button stays disabled even with text typed.
        await("the private messages") { shown(chat).takeIf { it == listOf("hey") } }
        assertFalse(chat.findViewById<EditText>(R.id.inputBox).isEnabled)
        chat.setInputText("still there?")
        assertFalse((chat.getChildAt(1) as android.view.ViewGroup).getChildAt(1).isEnabled)
    }

    @Test
    fun openingAChatFromItsListResetsItsBadges() {
        val will = Person("Will")
        val fay = Person("Fay")
        ChatPeople.befriend(fay, will)
        val private = ChatPeople.privateChat(fay, will)
        fay.say(private, "one", privateWith = will)
        fay.say(private, "two", privateWith = will)
        // Two unread private messages give Will a total chat badge of 2 on the server.
        assertEquals(2L, fb("badges/${will.uid}/chat"))

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home, "Friends")
        // Home stores that total under chatsBadge in shared preferences.
        await("the stored chat badge") { GlobalSharedPreferences.getInt("chatsBadge", 0).takeIf { it == 2 } }
        row(home, R.id.friendsChatsRecyclerView, "Fay").performClick()
        await("the chat") { shown(chatView(home)).takeIf { it == listOf("one", "two") } }
        // Opening the chat resets both the chat's own badge and Will's total to 0.
        assertEquals(0L, fb("user_private_chats/${will.uid}/${fay.uid}/badge"))
        assertEquals(0L, fb("badges/${will.uid}/chat"))
    }

    @Test
    fun statusesAndJoinRefusalsReadAsTheServerWritesThem() {
        val gson = Gson()
        // The server's "Inactive" reads as DISABLED, and an unknown refusal text maps to
        // UNKNOWN_ERROR.
        assertEquals(listOf(ChatStatus.DISABLED, ChatStatus.REJECTED, ChatStatus.BLOCKED),
            listOf("Inactive", "Rejected", "Blocked").map { gson.fromJson("\"$it\"", ChatStatus::class.java) })
        // Serialising BLOCKED writes back the server's spelling.
        assertEquals("\"Blocked\"", gson.toJson(ChatStatus.BLOCKED))
        assertEquals(ChatAdditionErrorReason.UNKNOWN_ERROR, ChatAdditionErrorReason.fromString("The chat was closed"))
    }

    @Test
    fun repositoriesFollowTheSignInAndTheStoredMessages() {
        // The repository is created before the sign-in, yet it must report the user signed in
        // afterwards, so it cannot keep a user read at creation.
        val auth = AuthFirebaseRepository(FirebaseAuth.getInstance()) // made before the sign-in
        val will = Person("Will")
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.issueCustomToken(will.uid))
        assertEquals(will.uid, auth.getFirebaseUser()?.uid)

        val db = FirebaseDatabase.getInstance()
        // sendNewMessage must write exactly one message under chat_messages/c1, carrying the text.
        MessageFirebaseRepository(db).sendNewMessage("c1", will.uid, "Will Doe", "hello", false, null, null)
        assertEquals("hello", ((fb("chat_messages/c1") as Map<*, *>).values.single() as Map<*, *>)["message"])

        // A deal, then its cancel 30 days later: the cancel is the latest deal state.
        val day = 86_400_000L
        // The timestamps are 1 and 31 days in milliseconds, so the cancel is newer by 30 ×
        // 86,400,000 ms.
        db.getReference("chat_messages/c2/a").setValue(mapOf("isDeal" to true, "message" to "deal", "senderUID" to will.uid, "timestamp" to day))
        db.getReference("chat_messages/c2/b").setValue(mapOf("isCancelledDeal" to true, "message" to "cancel", "senderUID" to will.uid, "timestamp" to 31 * day))
        var last: ChatMessage? = null
        // The subscription stores its result in last, and await polls until last is set.
        ChatFirebaseRepository(db).getLastDeal("c2").subscribe { last = it.getOrNull() }
        assertEquals("cancel", await("the last deal") { last }.message)
    }

    @Test
    fun liveListenersEndWhenTheyStop() {
        val db = FirebaseDatabase.getInstance()
        val seen = mutableListOf<String>()
        // The message controller watches chat c1 and the member controller watches chat a-b.
        val messages = MessagesRealTimeControllerImpl(db, "c1", null, 1, false)
        val onMessage = object : DatabaseChangeListener<ChatMessage> { override fun onItemAdded(newItem: ChatMessage) { seen += newItem.message } }
        val members = ChatRealTimeControllerImpl(db, "a-b")
        val onMember = object : DatabaseChangeListener<ChatMemberModel> { override fun onItemAdded(newItem: ChatMemberModel) { seen += newItem.newMemberUID } }
        // Runs two rounds. Messages are stopped, given the listener and started twice, and members
        // are started twice with a stop in between. Each new item must still reach seen only once,
        // so seen is exactly one then u2, with no duplicates.
        repeat(2) {
            messages.stopListeningForNewMessages()
            messages.addListener(onMessage)
            messages.startListeningForNewMessages()
            members.addListener(onMember)
            members.startListeningForNewChatMembers()
            if (it == 0) members.stopListeningForNewChatMembers()
        }
        db.getReference("chat_messages/c1").push().setValue(mapOf("message" to "one", "senderUID" to "u1", "timestamp" to 1L))
        db.getReference("chat_members/a-b/u2").setValue("a")
        ChatPeople.frames()
        assertEquals(listOf("one", "u2"), seen)
    }

    @Test
    fun messageTimesCountDaysFromTodaysMidnight() {
        // TimeZone.setDefault changes the whole JVM, so the old zone is kept and restored in the
        // finally block.
        val zone = TimeZone.getDefault()
        // A zone where it is now 14:xx, so that the afternoon is tested whenever this runs.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset makes the local hour 14; for example, at 20:00 UTC the offset is (14 - 20)
        // hours, that is -6 h.
        TimeZone.setDefault(SimpleTimeZone((14 - utcHour) * 3_600_000, "afternoon"))
        try {
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val hour = 3_600_000L
            // 35 hours before midnight is 13:00 two days ago, outside the yesterday range.
            val twoDaysAgo = midnight - 35 * hour
            val format = DMFDateFormat(RuntimeEnvironment.getApplication())
            // Traced: midnight plus 30 min is today at 00:30. Midnight minus 1 h is yesterday at
            // 23:00 and midnight minus 23 h is yesterday at 01:00, both "Yesterday". Two days ago
            // gives the English weekday name.
            assertEquals(listOf("00:30", "Yesterday", "Yesterday", SimpleDateFormat("EEEE", Locale.US).format(Date(twoDaysAgo))),
                listOf(midnight + hour / 2, midnight - hour, midnight - 23 * hour, twoDaysAgo).map { format.getDateFormatMessage(it) })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun chatListAdaptersBindTheirCurrentItems() {
        // The adapters are built on a themed application context and bound into a bare
        // RecyclerView, with no activity.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val friends = FriendsChatViewAdapter(context, arrayListOf(), object : FriendsChatItemListener {
            override fun onItemClick(clickedItem: FirebasePrivateChatModel) {}
        })
        assertEquals(0, friends.itemCount)
        friends.updateLastMessage(arrayListOf(FirebasePrivateChatModel(name = "dan", dater_status = "active", highlight_new_friend = true),
            FirebasePrivateChatModel(name = "fay", highlight_new_friend = false)))
        val row = friends.onCreateViewHolder(parent, 0)
        // Binding one holder with the dater item and then the plain one must hide the dater label
        // and the new-friend highlight again.
        friends.onBindViewHolder(row, 0)
        friends.onBindViewHolder(row, 1)
        assertEquals(listOf(View.GONE, View.GONE), listOf(row.daterLabel.visibility, row.highlightNewFriend.visibility))

        val carousel = CarouselJoinableChatViewAdapter(context, arrayListOf(FirebaseJoinableChatModel(daterName = "dan", matchName = "meg")),
            object : OngoingJoinableChatItemListener { override fun onItemClick(clickedItem: FirebaseJoinableChatModel) {} })
        // updateList replaces the single starting item with two; binding the second shows the
        // capitalised pair name and the highlight background.
        carousel.updateList(arrayListOf(FirebaseJoinableChatModel(daterName = "dan", matchName = "meg"),
            FirebaseJoinableChatModel(daterName = "dan", matchName = "ann", withHighlight = true)))
        assertEquals(2, carousel.itemCount)
        val card = carousel.onCreateViewHolder(parent, 0)
        carousel.onBindViewHolder(card, 0)
        carousel.onBindViewHolder(card, 1)
        assertEquals("Dan & Ann", card.name.text.toString())
        assertEquals(View.VISIBLE, card.backgroundHighlights.visibility)
    }

    @Test
    fun aChatGoneBeforeItOpensSendsTheUserBack() {
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        xan.say(group, "hi")

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        val open = row(home, R.id.openChatsWingmenRecicleView, "Dan")
        // The chat's record is deleted after its row is shown, so the click opens a chat that is
        // gone.
        FirebaseDatabase.getInstance().getReference("chats/$group").removeValue()
        // Twenty frames run 1000 ms of the main looper. Nothing may be thrown while the chat fails
        // to open, and no chat screen may remain.
        assertEquals(emptyList<Throwable>(), TestBackend.crashes {
            open.performClick()
            repeat(20) { ChatPeople.frames() }
        })
        assertNull(chatScreen(home))
    }

    @Test
    fun switchingChatsShowsOnlyTheNewChat() {
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        (1..35).forEach { will.say(group, "m$it") } // from Will's other phone
        val fay = Person("Fay")
        ChatPeople.befriend(fay, will)
        val private = ChatPeople.privateChat(fay, will)
        fay.say(private, "Hi Will", privateWith = will)

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        row(home, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        val chat = chatView(home)
        await("the newest page") { shown(chat).takeIf { it == (21..35).map { n -> "m$n" } } }
        await("the load-earlier control") { ChatPeople.loadEarlier(chat) }.performClick()
        await("the earlier page") { shown(chat).takeIf { it == (7..35).map { n -> "m$n" } } }
        // Switches straight to the private chat after two pages of the group chat, m7 to m35, have
        // loaded.
        home.openChatRoom(private, true, fay.uid, 0) // as a push for the private chat does
        await("the private chat") { shown(chatView(home)).takeIf { it == listOf("Hi Will") } }
        // A new group message after the switch must not reach the private chat's screen.
        will.say(group, "from my other phone")
        ChatPeople.frames()
        assertEquals(listOf("Hi Will"), shown(chatView(home)))
    }

    @Test
    fun aChatScreenRebuiltAfterARotationLoadsItsChat() {
        val will = Person("Will")
        val fay = Person("Fay")
        ChatPeople.befriend(fay, will)
        val private = ChatPeople.privateChat(fay, will)
        fay.say(private, "Hi Will", privateWith = will)

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home, "Friends")
        row(home, R.id.friendsChatsRecyclerView, "Fay").performClick()
        await("the chat") { shown(chatView(home)).takeIf { it == listOf("Hi Will") } }
        // recreate destroys and rebuilds Home as a configuration change does, and the new instance
        // must show the same chat.
        val again = ChatPeople.homeController.recreate().get()
        await("the chat again") { again.findViewById<ChatView>(R.id.chat_room_view)?.let { shown(it) }?.takeIf { it == listOf("Hi Will") } }
    }

    @Test
    fun openWingmenChatsPutTheNewestMessageFirst() {
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        val ann = Person("Ann", dater = true)
        // Will is also in a second match of Dan's, with Ann, so his open chats list has two rows.
        val other = ChatPeople.match(dan, ann)
        will.joinAsPhone(other, dan)
        xan.say(group, "a early")
        ann.say(other, "z later")

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        val list = await("both open chats") { home.findViewById<RecyclerView>(R.id.openChatsWingmenRecicleView)?.takeIf { it.childCount == 2 } }
        // A newer message in the first group must move its row to adapter position 0.
        xan.say(group, "b newest")
        await("the newest chat first") {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { list.getChildAdapterPosition(it) == 0 }
                ?.takeIf { text(it, R.id.lastFriendsMessage) == "b newest" }
        }
    }

    @Test
    fun theChatTabsSearchTakesTheFirstQuery() {
        val will = Person("Will")
        // Bob only has to exist on the server for the search to find him.
        Person("Bob")
        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home, "Friends")
        // Opens the menu and then its searchFriendsDMF sheet entry through the Phones helpers.
        Phones.menu(home)
        Phones.sheet(R.id.searchFriendsDMF)
        val chips = await("the search screen") { home.findViewById<ChipsInput>(R.id.chips_input) }
        chips.editText.setText("bob") // at once, within the search's first second
        await("the suggestion Bob Doe") { Phones.find(chips) { it is TextView && it.text.startsWith("Bob Doe") && it.isShown } }
    }
}
