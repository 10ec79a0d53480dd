/*
 * Drives the home screen under Robolectric while other accounts act through TestBackend's REST
 * endpoints, and checks that each event reaches this device as a banner, a friends badge count or
 * a refreshed list. Each test starts from the state reset clears, signs up further accounts with
 * other, and calls endpoints with those accounts' tokens. Delivery is asynchronous, so banner text
 * and badge numbers are read through awaitBanner and waitFor rather than at once. Alerter.hide
 * dismisses the current banner between events, so each following assertion concerns the banner
 * raised by the next event.
 */
package com.synoria.datemyfriend.ui.home

import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.home.HomeTestSupport.awaitBanner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.banner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.profileId
import com.synoria.datemyfriend.ui.home.HomeTestSupport.signIn
import com.synoria.datemyfriend.ui.home.HomeTestSupport.startHome
import com.synoria.datemyfriend.ui.home.HomeTestSupport.tapBanner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.token
import com.synoria.datemyfriend.ui.home.HomeTestSupport.waitFor
import com.tapadoo.alerter.Alerter
import kotlinx.android.synthetic.main.friends_fragment.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import restbackend.Db
import restbackend.Friendship

/** The replacement server sends the pushes and badges of its events to this device. */
@RunWith(RobolectricTestRunner::class)
class PushThroughServerTest {

    /**
     * Runs before each test, so the state HomeTestSupport keeps starts fresh and no account,
     * friendship or push carries over from an earlier test.
     */
    @Before
    fun reset() = HomeTestSupport.reset()

    /**
     * Signs up another account and returns its profile id and token as a pair, so a test can
     * destructure them and act as that account; dater chooses the account type.
     */
    private fun other(email: String, dater: Boolean = false) = TestBackend.signUp(email, dater = dater)
        .let { it["accountProfileId"].asString to it["token"].asString }

    /** The id of the first friendship in [pid]'s list. */
    private fun firstFriendship(pid: String, pidToken: String): String =
        TestBackend.list("AccountProfiles/$pid/friendships", pidToken)[0].asJsonObject["friendship_id"].asString

    /**
     * Traces three cases in order: an incoming request gives a banner, badge 1 and one list row;
     * an outgoing request that cy accepts gives an acceptance banner; with friend-request pushes
     * disabled, a third request raises the badge to 2 without a banner.
     */
    @Test
    fun friendRequestsAndAcceptanceArriveWithBadgeAndRefreshedListUnlessTurnedOff() {
        val home = startHome()
        val (bo, boToken) = other("bo@example.com")
        // bo asks this device's user (profileId) for friendship; the requestee list holds only
        // that one id.
        TestBackend.call("POST", "AccountProfiles/$bo/friend-request", mapOf("requesteeProfileIds" to listOf(profileId)), boToken)
        assertEquals("Ann Lee sent you a friend request", awaitBanner(home))
        // The badge and the list update after the push arrives, so both are polled; each counts
        // exactly the one pending request.
        waitFor { home.friendsBadge?.badgeNumber == 1 }
        // The visible fragment here is the friends tab, whose RecyclerView is reached through
        // synthetic view access on its root view.
        val list = home.getVisibleFragment()!!.requireView().friendsRecyclerView
        waitFor { list.adapter?.itemCount == 1 }

        Alerter.hide()
        val (cy, cyToken) = other("cy@example.com")
        // This time the device's user sends the request, and cy's token is used for the
        // acceptance.
        TestBackend.call("POST", "AccountProfiles/$profileId/friend-request", mapOf("requesteeProfileIds" to listOf(cy)), token)
        // firstFriendship takes element 0 of cy's list, which at this point holds only the
        // friendship just requested.
        TestBackend.call("PUT", "AccountProfiles/$cy/accept-friendship/${firstFriendship(cy, cyToken)}", emptyMap<String, Any>(), cyToken)
        assertEquals("Ann Lee accepted your friend request", awaitBanner(home))

        // friend requests turned off in the notification settings: the badge counts, no push comes
        Alerter.hide()
        // The settings body is a list of type entries; disabled true switches off FRIEND_REQUEST
        // pushes for this user only.
        TestBackend.call("POST", "AccountProfiles/$profileId/notification-type",
            listOf(mapOf("type" to "FRIEND_REQUEST", "label" to "Friend requests", "disabled" to true)), token)
        val (dee, deeToken) = other("dee@example.com")
        TestBackend.call("POST", "AccountProfiles/$dee/friend-request", mapOf("requesteeProfileIds" to listOf(profileId)), deeToken)
        // dee's request still counts, so the badge goes from 1 to 2 even though its push is
        // withheld.
        waitFor { home.friendsBadge?.badgeNumber == 2 }
        // No banner is shown after the badge update, which shows the disabled type suppressed the
        // push.
        assertNull(banner(home))
    }

    /**
     * Follows one pair of daters from favourite to group chat to their own date chat, then opens
     * that chat by tapping its message banner.
     */
    @Test
    fun favouritesGroupChatAndMessagesArriveAsPushes() {
        // The device's user signs in as a dater, so it can be the match in Favorites/new and a
        // member of the date chat.
        signIn(dater = true)
        val home = startHome()
        val (max, maxToken) = other("max@example.com", dater = true)
        val (fay, fayToken) = other("fay@example.com")
        // Fay is the dater's friend: a match is favourited for accepted friends only.
        Db.id().let { Db.friendships[it] = Friendship(it, fay.toLong(), profileId.toLong(), "", Db.now(), Db.now()) }
        // max marks this device's user as a favourite; the banner names the account that added it.
        TestBackend.call("POST", "Favorites/new", mapOf("daterProfileId" to max, "matchProfileId" to profileId), maxToken)
        assertEquals("Ann added you as a favorite", awaitBanner(home))

        // a friend favourites Max for this dater: both favour each other now, so their group chat opens
        Alerter.hide()
        TestBackend.call("POST", "Favorites/match", mapOf("matchId" to max, "friendIds" to listOf(profileId)), fayToken)
        // The favourite banner comes first and the group-chat banner second; hiding the first lets
        // awaitBanner return the second.
        assertEquals("Ann added Ann to your favorites", awaitBanner(home))
        Alerter.hide()
        assertEquals("Your group chat with Ann is open", awaitBanner(home))

        // Max proposes the date: the daters' own chat opens, and its messages reach this dater
        Alerter.hide()
        // The group chat's id is the two profile ids joined by a hyphen, with profileId first.
        TestBackend.call("POST", "AccountProfiles/$max/chat/date", mapOf("chatId" to "$profileId-$max"), maxToken)
        assertEquals("Your date chat with Ann is open", awaitBanner(home))
        Alerter.hide()
        // The date chat's id prefixes the group chat's id with daters-, so profile ids 5 and 9
        // give daters-5-9.
        val chatId = "daters-$profileId-$max"
        TestBackend.call("POST", "AccountProfiles/$max/chat/new-message", mapOf("chatId" to chatId, "message" to "hello"), maxToken)
        assertEquals("Ann: hello", awaitBanner(home))
        // Tapping the message banner moves home to a ChatFragment, and the cast fails the test if
        // any other fragment is visible.
        tapBanner(home)
        assertEquals(chatId, (home.getVisibleFragment() as ChatFragment).chatId)
    }
}
