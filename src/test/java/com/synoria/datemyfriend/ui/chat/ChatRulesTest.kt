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

/** The rules and error paths the chat jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrescoBitmapReuseShadow::class]) // Fresco decodes the chat avatars into pooled bitmaps
class ChatRulesTest {

    @Before
    fun setUp() = TestBackend.reset()

    private fun chatScreen(home: HomeActivity) = home.supportFragmentManager.fragments
        .flatMap { if (it.isAdded) it.childFragmentManager.fragments else emptyList() }.firstOrNull { it is ChatFragment && it.isVisible }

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
        val members = FirebaseDatabase.getInstance().getReference("chat_members/$group")
        (1..5).forEach { members.child("wingman$it").setValue(dan.pid) } // Dan's clan: Dan and five friends

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        joinFromCarousel(home)
        assertEquals(Constants.CHAT_FULL, await("the full-chat toast") { ShadowToast.getTextOfLatestToast() })
        assertNull(chatScreen(home))
        assertNull(fb("chat_members/$group/${will.uid}"))

        // Joined meanwhile from another phone: let in, without a second joined line.
        (1..5).forEach { members.child("wingman$it").removeValue() }
        members.child(will.uid).setValue(dan.pid)
        joinFromCarousel(home)
        await("the chat screen") { chatScreen(home) }
        await("the empty chat") { chatScreen(home)!!.requireView().findViewById<MultiStateView>(R.id.multiStateView).takeIf { it.viewState == MultiStateView.VIEW_STATE_EMPTY } }
        assertNull(fb("chat_messages/$group"))

        ChatPeople.back(home)
        ChatPeople.openChatTab(home)
        row(home, R.id.chatWingmenRecicleView, "Dan & Meg", R.id.carrouselWingmenName)
        listOf("chats", "chat_members", "active_members").forEach { FirebaseDatabase.getInstance().getReference("$it/$group").removeValue() }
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
        for (first in listOf(21, 7, 1)) {
            await("messages from m$first") { shown(chat).takeIf { it == (first..35).map { n -> "m$n" } } }
            if (first > 1) await("the load-earlier control") { ChatPeople.loadEarlier(chat) }.performClick()
        }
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
        listOf(will to dan, xan to meg, yan to meg).forEach { (p, clan) -> p.joinAsPhone(group, clan) }
        yan.say(group, "buy now")
        xan.say(group, "hello")
        ChatPeople.befriend(will, fay)
        val private = ChatPeople.privateChat(fay, will)
        fay.say(private, "hi", privateWith = will)
        will.say(private, "hey", privateWith = fay)
        ChatPeople.rest("POST", "AccountProfiles/${will.pid}/blocking/${yan.pid}", emptyMap<String, String>(), will.token)
        ChatPeople.rest("POST", "AccountProfiles/${will.pid}/blocking/${fay.pid}", emptyMap<String, String>(), will.token)

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home)
        row(home, R.id.openChatsWingmenRecicleView, "Dan").performClick()
        await("the group messages") { shown(chatView(home)).takeIf { it == listOf("hello") } }
        assertTrue(chatView(home).findViewById<EditText>(R.id.inputBox).isEnabled)

        ChatPeople.back(home)
        ChatPeople.openChatTab(home, "Friends")
        row(home, R.id.friendsChatsRecyclerView, "Fay").performClick()
        val chat = chatView(home)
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
        assertEquals(2L, fb("badges/${will.uid}/chat"))

        val home = ChatPeople.home(will)
        ChatPeople.openChatTab(home, "Friends")
        await("the stored chat badge") { GlobalSharedPreferences.getInt("chatsBadge", 0).takeIf { it == 2 } }
        row(home, R.id.friendsChatsRecyclerView, "Fay").performClick()
        await("the chat") { shown(chatView(home)).takeIf { it == listOf("one", "two") } }
        assertEquals(0L, fb("user_private_chats/${will.uid}/${fay.uid}/badge"))
        assertEquals(0L, fb("badges/${will.uid}/chat"))
    }
}
