package com.synoria.datemyfriend.ui.home

import android.view.View
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.TutorialManager
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.ui.home.HomeTestSupport.signIn
import com.synoria.datemyfriend.ui.home.HomeTestSupport.idle
import com.synoria.datemyfriend.ui.home.HomeTestSupport.push
import com.synoria.datemyfriend.ui.home.HomeTestSupport.startHome
import com.synoria.datemyfriend.ui.home.HomeTestSupport.tapBanner
import kotlinx.android.synthetic.main.home_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BadgesTest {

    @Before
    fun reset() = HomeTestSupport.reset()

    private fun stored(key: String) = (FirebaseDatabase.valueAt("badges/${HomeTestSupport.uid}/$key") as Number).toInt()

    @Test
    fun bottomBarBadgesFollowTheDatabaseAndResetWhereTheCodeSays() {
        // a joinable chat not visited yet adds to the chats badge
        val uid = signIn()
        HomeTestSupport.seedChat("c-9")
        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("live_chat").child("j-1")
            .setValue(mapOf("chatId" to "c-9", "message" to "Join us", "clan" to "d-1"))
        val home = startHome()
        // as the server writes them on a friend request and on new messages
        FirebaseDatabase.getInstance().reference.child("badges").child(uid)
            .updateChildren(mapOf<String, Any>("friendship" to 2, "chat" to 3))
        idle()
        assertEquals(2, home.friendsBadge!!.badgeNumber)
        assertEquals(3 + 1, HomeActivity.chatsBadge!!.badgeNumber)

        // opening the friends tab clears the friends badge
        home.bottom_navigation_home.selectedItemId = R.id.action_chats
        home.bottom_navigation_home.selectedItemId = R.id.action_friends
        idle()
        assertEquals(0, stored("friendship"))
        assertEquals(0, home.friendsBadge!!.badgeNumber)
        // the tab builds its toolbar although the user has no picture
        assertEquals(View.VISIBLE, home.textview_toolbar_title.visibility)
        assertEquals(home.getString(R.string.friends), home.textview_toolbar_title.text.toString())

        // a request opened once more than counted leaves the stored count at 0, as on the server
        home.badgeNotificationPresenter.updateNavigationBarBadgeValue(uid, BadgeType.FRIENDS, 1, false)
        idle()
        assertEquals(0, GlobalSharedPreferences.getInt(GlobalPersistenceKeys.FRIENDS_BADGE.value, -9))

        // opening a chat from its push takes its one unread message off the chat count
        HomeTestSupport.seedChat("c-1")
        push("Ann: hi", "notificationType" to "NEW_CHAT_MESSAGE", "chatId" to "c-1", "senderUID" to "uid-ann", "isPrivate" to false)
        tapBanner(home)
        assertEquals(2, stored("chat"))
    }

    @Test
    fun aClosedHomeIsLetGoByTheSignInListenerAndTheTutorials() {
        val uid = signIn()
        val closed = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        closed.pause().stop().destroy()
        // nor does the closed screen follow the badges any more
        FirebaseDatabase.getInstance().reference.child("badges").child(uid).updateChildren(mapOf<String, Any>("friendship" to 5))
        idle()
        assertEquals(0, closed.get().friendsBadge!!.badgeNumber)
        val badge = HomeActivity.chatsBadge
        // signing out and in again makes no badges for the closed screen
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.issueCustomToken(uid))
        idle()
        assertSame(badge, HomeActivity.chatsBadge)
        assertThrows(Throwable::class.java) { TutorialManager.getInstance() }
    }
}
