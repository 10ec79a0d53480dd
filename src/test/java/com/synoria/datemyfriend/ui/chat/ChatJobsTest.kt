/*
 * Runs the main chat jobs through HomeActivity as a signed-in member would, while the other
 * members act through database writes and REST calls made by ChatPeople. Each test builds its
 * people and chats, opens Home for one of them and drives the lists and the chat screen with
 * clicks. It then checks both what is shown and what the database holds. Live behaviour is checked
 * by changing data after a screen is open and polling with await until the views catch up.
 */
package com.synoria.datemyfriend.ui.chat

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.synoria.datemyfriend.FrescoBitmapReuseShadow
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.ui.chat.ChatPeople.await
import com.synoria.datemyfriend.ui.chat.ChatPeople.chatView
import com.synoria.datemyfriend.ui.chat.ChatPeople.fb
import com.synoria.datemyfriend.ui.chat.ChatPeople.row
import com.synoria.datemyfriend.ui.chat.ChatPeople.shown
import com.synoria.datemyfriend.ui.chat.ChatPeople.text
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.chat.dater.listopenchats.OpenChatsWingmenViewAdapter
import com.synoria.datemyfriend.ui.chat.friends.FriendsChatViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One test a chat job, through the app's screens, against the replacement server and the Firebase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrescoBitmapReuseShadow::class]) // Fresco decodes the chat avatars into pooled bitmaps
class ChatJobsTest {

    /**
     * Runs before each test, so every test builds its people and chats on a reset backend.
     */
    @Before
    fun setUp() = TestBackend.reset()

    /**
     * Reads the unread count from whichever of the two row holder types the list uses; any other
     * holder fails the test.
     */
    private fun badge(list: Int, row: android.view.View, home: android.app.Activity) =
        when (val h = home.findViewById<RecyclerView>(list).getChildViewHolder(row)) {
            is OpenChatsWingmenViewAdapter.ViewHolder -> h.badge.badgeNumber
            is FriendsChatViewAdapter.ViewHolder -> h.badge.badgeNumber
            else -> error("no badge")
        }

    /**
     * Formats a message's stored timestamp the way the row shows it: a message stored at 20:05
     * local time gives "20:05". The path names the message node, which is read through fb.
     */
    private fun hhmm(path: String) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(fb("$path/timestamp") as Long))

    @Test
    fun chatListsShowLastMessageTimeAndBadgeLive() {
        val dan = Person("Dan", dater = true)
        val meg = Person("Meg", dater = true)
        val fay = Person("Fay")
        ChatPeople.befriend(fay, dan)
        val group = ChatPeople.match(dan, meg)
        // Fay joins the group in Dan's clan and then posts to chat/date with it. Messages for the
        // date then go to the daters-<dan pid>-<meg pid> id built below.
        fay.joinAsPhone(group, dan)
        ChatPeople.rest("POST", "AccountProfiles/${fay.pid}/chat/date", mapOf("chatId" to group), fay.token)
        val date = "daters-${dan.pid}-${meg.pid}"
        val first = meg.say(date, "See you at 8")
        // A private chat needs its records written first; say with privateWith then marks both
        // sides Active.
        val private = ChatPeople.privateChat(fay, dan)
        fay.say(private, "Hey Dan", privateWith = dan)

        val home = ChatPeople.home(dan)
        ChatPeople.openChatTab(home, "Dates")
        // This call only waits for Meg to appear in the upcoming matches list; the open date chats
        // list is checked next.
        row(home, R.id.onCommingMatchesRecyclerView, "Meg")
        val open = row(home, R.id.openDaterChatsRecyclerView, "Meg")
        assertEquals("See you at 8", text(open, R.id.lastFriendsMessage))
        assertEquals(hhmm("chat_messages/$date/$first"), text(open, R.id.timeFriendChatLastMessage))
        // One unread message gives a badge of 1, and the second must raise it to 2 while the tab
        // stays open.
        assertEquals(1, badge(R.id.openDaterChatsRecyclerView, open, home))
        meg.say(date, "Or 9?")
        await("the live date row") { open.takeIf { text(it, R.id.lastFriendsMessage) == "Or 9?" } }
        assertEquals(2, badge(R.id.openDaterChatsRecyclerView, open, home))

        ChatPeople.openChatTab(home, "Friends")
        val friend = row(home, R.id.friendsChatsRecyclerView, "Fay")
        assertEquals("Hey Dan", text(friend, R.id.lastFriendsMessage))
        assertEquals(1, badge(R.id.friendsChatsRecyclerView, friend, home))
        fay.say(private, "Still there?", privateWith = dan)
        await("the live friend row") { friend.takeIf { text(it, R.id.lastFriendsMessage) == "Still there?" } }
        assertEquals(2, badge(R.id.friendsChatsRecyclerView, friend, home))
    }

    @Test
    fun sendAndReceiveInAGroupChat() {
        // Will is in Dan's clan and Xan in Meg's. Xan's twenty messages are all unread for Will,
        // so his row shows m20 and a badge of 20.
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        (1..20).forEach { xan.say(group, "m$it") }

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        val open = row(home, R.id.openChatsWingmenRecicleView, "Dan")
        assertEquals("m20", text(open, R.id.lastFriendsMessage))
        assertEquals(20, badge(R.id.openChatsWingmenRecicleView, open, home))
        xan.say(group, "m21")
        await("the live row") { open.takeIf { text(it, R.id.lastFriendsMessage) == "m21" } }
        assertEquals(21, badge(R.id.openChatsWingmenRecicleView, open, home))
        // Opening the chat shows only the newest page, m7 to m21 (15 messages), and resets Will's
        // stored badge for the group to 0.
        open.performClick()
        val chat = chatView(home)
        await("the newest page") { shown(chat).takeIf { it == (7..21).map { n -> "m$n" } } }
        assertEquals(0L, fb("users/${will.uid}/user_chats/$group/badge"))
        // The earlier page adds m1 to m6, so all 21 messages show in order.
        await("the load-earlier control") { ChatPeople.loadEarlier(chat) }.performClick()
        await("the earlier page") { shown(chat).takeIf { it == (1..21).map { n -> "m$n" } } }

        ChatPeople.send(chat, "Hi all")
        await("the sent message") { shown(chat).takeIf { it.last() == "Hi all" } }
        // The newest stored message is taken as the entry with the greatest key, because push keys
        // sort by creation time.
        val stored = (fb("chat_messages/$group") as Map<*, *>).toSortedMap(compareBy { it.toString() }).values.last() as Map<*, *>
        assertEquals(listOf("Hi all", will.uid), listOf(stored["message"], stored["senderUID"]))
        // Sending must raise the other member's badge, Xan's, to 1.
        await("the other member's badge") { fb("users/${xan.uid}/user_chats/$group/badge").takeIf { it == 1L } }
        xan.say(group, "Welcome")
        await("the live message") { shown(chat).takeIf { it.last() == "Welcome" } }
    }

    @Test
    fun privateChatFromAFriendsProfile() {
        val will = Person("Will")
        val fay = Person("Fay")
        ChatPeople.befriend(fay, will)

        val home = ChatPeople.home(will)
        // On Home, the friends list shows the full name in friendNameTextView, not in the chat-row
        // name view.
        val friend = row(home, R.id.friendsRecyclerView, "Fay Doe", R.id.friendNameTextView)
        friend.performClick()
        // The friend's profile has a send-message button that leads to an empty chat, and that
        // empty chat's own input and send button start the conversation.
        await("the send-message button") { home.findViewById<android.view.View>(R.id.beginChatWingman)?.takeIf { it.isShown } }.performClick()
        await("the empty chat") { home.findViewById<EditText>(R.id.empty_chat_message_view)?.takeIf { it.isShown } }.setText("Hello Fay")
        home.findViewById<Button>(R.id.empty_chat_send_button).performClick()
        val chat = chatView(home)
        await("the sent message") { shown(chat).takeIf { it == listOf("Hello Fay") } }
        // The first message must create Fay's entry with a badge of 1 and set both sides Active.
        // The entry also carries the chat id that Fay replies to.
        val entry = await("Fay's badge") { (fb("user_private_chats/${fay.uid}/${will.uid}") as Map<*, *>?)?.takeIf { it["badge"] == 1L } }
        assertEquals("Active", entry["status"])
        assertEquals("Active", fb("user_private_chats/${will.uid}/${fay.uid}/status"))

        fay.say(entry["chatId"] as String, "Hi Will", privateWith = will)
        await("the reply") { shown(chat).takeIf { it == listOf("Hello Fay", "Hi Will") } }
    }

    @Test
    fun joinAWingmenChatFromTheCarousel() {
        val dan = Person("Dan", dater = true)
        val meg = Person("Meg", dater = true)
        val will = Person("Will")
        ChatPeople.befriend(will, dan)
        val group = ChatPeople.match(dan, meg)

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        // The carousel card names the pair "Dan & Meg", and joining asks for confirmation first.
        row(home, R.id.chatWingmenRecicleView, "Dan & Meg", R.id.carrouselWingmenName).performClick()
        ChatPeople.confirmDialog()
        val chat = chatView(home)
        await("the joined line") { shown(chat).takeIf { it == listOf("You joined the chat") } }
        // Will is stored as a member under Dan's profile id, with an enterable user_chats entry
        // and no live_chat entry.
        assertEquals(dan.pid, fb("chat_members/$group/${will.uid}"))
        assertEquals(mapOf("canEnter" to true, "badge" to 0L), fb("users/${will.uid}/user_chats/$group"))
        assertNull(fb("users/${will.uid}/live_chat"))
        // Will's screen shows "You joined the chat", while the single stored line names the clan's
        // dater instead.
        val line = (fb("chat_messages/$group") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("A friend of Dan joined the chat", line["message"])
    }

    @Test
    fun proposeADealAndAcceptIt() {
        val (dan, meg, will, xan, group) = ChatPeople.circle()
        // Gives Will's chat a message to show, so the await below can tell when the chat has
        // loaded.
        xan.say(group, "They fit")

        val willsPhone = ChatPeople.home(will)
        ChatPeople.openChatTab(willsPhone)
        row(willsPhone, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        await("the chat") { shown(chatView(willsPhone)).takeIf { it.isNotEmpty() } }
        // The deal request comes from the chat screen's menu, and a frame must run before its
        // confirmation dialog can be confirmed.
        shadowOf(willsPhone).clickMenuItem(R.id.action_send_deal_request)
        ChatPeople.frames()
        ChatPeople.confirmDialog()
        val deal = await("the deal message") {
            (fb("chat_messages/$group") as Map<*, *>).values.map { it as Map<*, *> }.firstOrNull { it["isDeal"] == true }
        }
        // The deal is sent by Will on behalf of Dan's clan.
        assertEquals(listOf(will.uid, dan.pid), listOf(deal["senderUID"], deal["requesterClanDaterId"]))
        willsPhone.finish()

        val xansPhone = ChatPeople.home(xan)
        ChatPeople.openChatTab(xansPhone)
        row(xansPhone, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        ChatPeople.frames()
        // When Xan opens the chat, the pending deal is shown in a dialog, and confirming it
        // accepts the deal.
        await("the deal dialog") { ChatPeople.chatView(xansPhone).takeIf { org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()?.isShowing == true } }
        ChatPeople.confirmDialog()
        val date = "daters-${dan.pid}-${meg.pid}"
        // The server writes the match's entry last.
        assertEquals(true, await("the daters chat") { fb("users/${meg.uid}/user_chats/$date/canEnter") })
        // Accepting creates a chat of type daters whose only members are the two daters, each
        // mapped to their profile id.
        assertEquals("daters", fb("chats/$date/type"))
        assertEquals(mapOf(dan.uid to dan.pid, meg.uid to meg.pid), fb("chat_members/$date"))
        // The group's messages must be deleted and Xan's chat screen closed. takeIf turns false
        // into null, so await keeps polling until both conditions hold.
        await("the group chat emptied and closed") {
            (fb("chat_messages/$group") == null && xansPhone.supportFragmentManager.fragments
                .none { host -> host.isAdded && host.childFragmentManager.fragments.any { it is ChatFragment } }).takeIf { it }
        }
    }
}
