/*
 * Checks how Home handles pushes, each one given to the push service's delivery entry point as a
 * body plus data fields. Each test signs in, starts a HomeActivity and then reads either the
 * in-app banner, the notification tray or the visible fragment. One test covers each push type,
 * one banner suppression, one blank and unknown types, one opening from the tray, and one a push
 * opened mid-start. Banners stay in the decor view until Alerter.hide(), so tests hide them before
 * checking that a later push shows nothing.
 */
package com.synoria.datemyfriend.ui.home

import android.app.NotificationManager
import android.content.Context
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.ui.chat.ChatFragmentMainLayout
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.friends.FriendsFragment
import com.synoria.datemyfriend.ui.home.HomeTestSupport.banner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.idle
import com.synoria.datemyfriend.ui.home.HomeTestSupport.push
import com.synoria.datemyfriend.ui.home.HomeTestSupport.seedChat
import com.synoria.datemyfriend.ui.home.HomeTestSupport.signIn
import com.synoria.datemyfriend.ui.home.HomeTestSupport.startHome
import com.synoria.datemyfriend.ui.home.HomeTestSupport.tapBanner
import com.tapadoo.alerter.Alerter
import kotlinx.android.synthetic.main.home_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    /**
     * Runs before every test, so push handlers and listeners left over from an earlier test cannot
     * show or suppress banners here.
     */
    @Before
    fun reset() = HomeTestSupport.reset()

    /**
     * Idling after the tab change lets the fragment switch finish before the next push or
     * assertion reads the screen.
     */
    private fun HomeActivity.select(tab: Int) {
        bottom_navigation_home.selectedItemId = tab
        idle()
    }

    /**
     * The safe cast yields null for any other fragment, so a failed check reports null instead of
     * throwing a ClassCastException.
     */
    private fun HomeActivity.openChat() = getVisibleFragment() as? ChatFragment

    @Test
    fun eachTypeShowsItsBannerWhoseTapOpensWhatItNames() {
        val home = startHome()
        // type, payload fields the model reads, tab to start from, screen the tap leads to
        val cases = listOf(
            listOf("FRIEND_REQUEST", "friendshipId", R.id.action_friends, FriendsFragment::class),
            listOf("ACCEPTED_FRIEND_REQUEST", "profileId", R.id.action_chats, FriendsFragment::class),
            listOf("NEW_FAVORITE", "matchProfileId", R.id.action_chats, ChatFragmentMainLayout::class),
            listOf("ADDED_AS_FAVORITE", "profileId", R.id.action_chats, ChatFragmentMainLayout::class),
            listOf("GROUP_CHAT_STARTED", "chatId", R.id.action_friends, ChatFragmentMainLayout::class),
            listOf("DATERS_CHAT_STARTED", "chatId", R.id.action_friends, ChatFragmentMainLayout::class),
            listOf("IDLE_DATER_CHAT", "chatId", R.id.action_friends, ChatFragmentMainLayout::class),
            listOf("IDLE_DEAL_WINGMEN_CHAT", "chatId", R.id.action_friends, ChatFragmentMainLayout::class))
        // Each row is a List<Any>, so the destructuring takes its first four elements, and
        // startTab and field must be cast back.
        for ((type, field, startTab, target) in cases) {
            // In most rows the start tab is not the screen the tap should open, so a passing check
            // shows the tap itself navigated.
            home.select(startTab as Int)
            // Every push carries the same id "x-1" in the field its type reads, plus a
            // daterRelated value.
            push("$type body", "notificationType" to type, field as String to "x-1", "daterRelated" to "d-1")
            assertEquals("$type body", banner(home))
            tapBanner(home)
            // The type is the assertion message, so a failure names the row that broke.
            assertEquals("$type", target, home.getVisibleFragment()!!::class)
        }
        home.select(R.id.action_friends)
        // The chat must exist with the user as a member before the message push for it is tapped.
        seedChat("c-1")
        push("Ann: hi", "notificationType" to "NEW_CHAT_MESSAGE", "chatId" to "c-1", "senderUID" to "uid-ann", "isPrivate" to false)
        assertEquals("Ann: hi", banner(home))
        tapBanner(home)
        assertEquals("c-1", home.openChat()?.chatId)
    }

    @Test
    fun bannersAreSuppressedForTheOpenChatAndForChatPushesOverTheChatList() {
        signIn()
        listOf("c-1", "c-2").forEach(::seedChat)
        val home = startHome()
        fun message(chatId: String, text: String) = push(text, "notificationType" to "NEW_CHAT_MESSAGE",
            "chatId" to chatId, "senderUID" to "uid-ann", "isPrivate" to false)
        message("c-1", "first")
        // Tapping opens c-1, which makes it the open chat that the next push targets.
        tapBanner(home)
        Alerter.hide()
        message("c-1", "same chat")
        // A message for the chat on screen shows no banner, while one for another chat does.
        assertNull(banner(home))
        message("c-2", "other chat")
        assertEquals("other chat", banner(home))

        // Over the chat list, a chat-start push stays silent but a friend acceptance still shows.
        home.select(R.id.action_chats)
        Alerter.hide()
        push("group started", "notificationType" to "GROUP_CHAT_STARTED", "chatId" to "c-3", "daterRelated" to "d-1")
        assertNull(banner(home))
        push("accepted", "notificationType" to "ACCEPTED_FRIEND_REQUEST", "profileId" to "p-2")
        assertEquals("accepted", banner(home))
    }

    @Test
    fun blankMessageGetsTheIdleChatTextAndPushesOfNoKnownTypeShowNothing() {
        val home = startHome()
        // A body of only spaces is replaced by the idle dater chat string resource.
        push("  ", "notificationType" to "IDLE_DATER_CHAT", "chatId" to "c-1")
        assertEquals(home.getString(R.string.idle_dater_chat_message), banner(home))
        Alerter.hide()
        push("no type")
        // A missing type and an empty type are both ignored.
        push("blank type", "notificationType" to "")
        assertNull(banner(home))
        // a type the app does not name (a newer server's) is unknown too, received or opened
        push("new kind", "notificationType" to "BIRTHDAY", opened = true)
        assertNull(banner(home))
    }

    @Test
    fun pushOpenedFromTheTrayOpensWhatItNames() {
        val home = startHome()
        // The tray is read through Robolectric's shadow NotificationManager.
        val tray = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // BackgroundNotificationService keeps a push out of the tray while the app is in focus
        push("in focus", "notificationType" to "FRIEND_REQUEST", "friendshipId" to "f-1")
        assertTrue(tray.allNotifications.isEmpty())
        Alerter.hide()

        seedChat("c-9")
        // Out of focus and opened: exactly one tray notification carries the body, no banner
        // shows, and the chat opens.
        push("Ann: hi", "notificationType" to "NEW_CHAT_MESSAGE", "chatId" to "c-9", "senderUID" to "uid-ann",
            "isPrivate" to false, inFocus = false, opened = true)
        idle()
        assertEquals("Ann: hi", shadowOf(tray.allNotifications.single()).contentText)
        assertNull(banner(home))
        assertEquals("c-9", home.openChat()?.chatId)

        home.select(R.id.action_chats)
        push("Bo accepted", "notificationType" to "ACCEPTED_FRIEND_REQUEST", "profileId" to "p-2", inFocus = false, opened = true)
        idle()
        // An accepted request opened from the tray moves Home from chats to the friends tab.
        assertEquals(TabType.FRIENDS, home.currentTab())
    }

    @Test
    fun aPushOpenedWhileHomeIsStartingLeavesItRunning() {
        signIn()
        seedChat("c-9")
        // Only onCreate has run when the opened push arrives; start and resume follow it.
        val home = Robolectric.buildActivity(HomeActivity::class.java).create()
        push("Ann: hi", "notificationType" to "NEW_CHAT_MESSAGE", "chatId" to "c-9", "senderUID" to "uid-ann",
            "isPrivate" to false, inFocus = false, opened = true)
        home.start().resume().visible()
        idle()
        // The screen must still show a fragment once started, after handling the push that came in
        // mid-start.
        assertNotNull(home.get().getVisibleFragment())
    }
}
