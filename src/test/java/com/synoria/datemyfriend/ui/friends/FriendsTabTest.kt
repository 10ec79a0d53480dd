/*
 * Exercises HomeActivity's friends tab and friend search through the Phones helpers. Each test
 * creates users, sets up friendships on the server, signs one user in and opens Home. It then
 * answers requests or deletes friends through bottom sheets chosen with sheet, and checks both the
 * rows on screen and the stored friendship. Several tests act inside Phones.offline and expect a
 * failure toast with the state left unchanged. Others run inside TestBackend.crashes and require
 * an empty result, and one checks the Facebook adapter's selection directly without an activity.
 */
package com.synoria.datemyfriend.ui.friends

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import org.robolectric.Robolectric
import com.synoria.datemyfriend.FakeGraph
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.android.material.tabs.TabLayout
import com.kennyc.view.MultiStateView
import com.pchmn.materialchips.ChipsInput
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import com.synoria.datemyfriend.ui.friends.Phones.befriend
import com.synoria.datemyfriend.ui.friends.Phones.friendship
import com.synoria.datemyfriend.ui.friends.Phones.rows
import com.synoria.datemyfriend.ui.friends.Phones.sheet
import com.synoria.datemyfriend.models.friends.FacebookFriendModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import restbackend.Db

@RunWith(RobolectricTestRunner::class)
class FriendsTabTest {
    /**
     * Recreated in every test after Phones.reset, so each test starts with a single user.
     */
    private lateinit var ann: Phone

    @Before
    fun setUp() {
        Phones.reset()
        ann = Phones.user("ann@example.com", "Ann")
    }

    @Test
    fun pendingRequestsAreShownAndAcceptedOrRejected() {
        val bob = Phones.user("bob@example.com", "Bob")
        val cat = Phones.user("cat@example.com", "Cat")
        // With accept = false the request stays pending, sent by the other user to Ann.
        befriend(bob, ann, accept = false)
        befriend(cat, ann, accept = false)
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        val list = home.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        // The tests use rows(list, n) to obtain the list's n row views.
        val (bobRow, catRow) = rows(list, 2)
        assertEquals("Bob Doe", bobRow.findViewById<TextView>(R.id.friendNameTextView).text.toString())
        assertEquals("wants to be your friend", bobRow.findViewById<TextView>(R.id.friendIsDaterTextView).text.toString())

        bobRow.performClick()
        sheet(R.id.acceptFriendRequest)
        // Waits until the stored friendship has an accepted time.
        TestBackend.waitFor("the accepted friendship") { friendship(bob, ann)?.acceptedAt }
        // An accepted row no longer shows the "wants to be your friend" line, which the wait
        // detects as a change in visibility.
        TestBackend.waitFor("the row shown as a friend") { rows(list, 2)[0].findViewById<TextView>(R.id.friendIsDaterTextView).takeIf { it.visibility != android.view.View.VISIBLE } }
        // The friendship badge under Ann's uid reads 1 after the acceptance.
        assertEquals(1L, FirebaseDatabase.valueAt("badges/${ann.uid}/friendship"))

        rows(list, 2)[1].performClick()
        sheet(R.id.rejectFriendRequest)
        // The rejected row leaves the list and its friendship record is removed.
        rows(list, 1)
        assertNull(friendship(cat, ann))
    }

    @Test
    fun answersThatArriveAfterTheListChangedActOnTheirOwnRows() {
        val (bob, cat, dan, eve) = listOf("Bob", "Cat", "Dan", "Eve").map { Phones.user("${it.lowercase()}@example.com", it) }
        // Three pending requests to Ann plus one accepted friendship from Ann.
        listOf(bob, cat, dan).forEach { befriend(it, ann, accept = false) }
        befriend(ann, eve)
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        val list = home.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.friendNameTextView).text.toString() }
        // Each answer is chosen before the app has shown the server's reply to the one before.
        fun quickly(row: View, item: Int) {
            // Deleting a friend starts from a long press; answering a request starts from a click.
            if (item == R.id.confirmDeleteFriend) row.performLongClick() else row.performClick()
            // With idle = false the main looper does not run after the choice, and the half-second
            // sleep lets the request reach the server before the app shows its reply.
            sheet(item, idle = false)
            Thread.sleep(500)
        }
        // All answers below act on views from this snapshot, even after the list has already
        // shrunk or reordered.
        val four = rows(list, 4)
        assertEquals(listOf("Bob Doe", "Cat Doe", "Dan Doe", "Eve Doe"), names(four))
        quickly(four[0], R.id.rejectFriendRequest)
        quickly(four[1], R.id.acceptFriendRequest)
        quickly(four[2], R.id.rejectFriendRequest)
        val two = rows(list, 2)
        // After rejecting the first and third and accepting the second, the accepted request and
        // the earlier friend remain, in that order.
        assertEquals(listOf("Cat Doe", "Eve Doe"), names(two))
        assertEquals(View.GONE, two[0].findViewById<TextView>(R.id.friendIsDaterTextView).visibility)
        assertEquals(listOf(null, null), listOf(friendship(bob, ann), friendship(dan, ann)))
        assertNotNull(friendship(cat, ann)!!.acceptedAt)

        // Both remaining friends are deleted from the two-row snapshot before either reply shows.
        quickly(two[0], R.id.confirmDeleteFriend)
        quickly(two[1], R.id.confirmDeleteFriend)
        TestBackend.waitFor("the empty state") { home.findViewById<MultiStateView>(R.id.multiStateView).takeIf { it.viewState == MultiStateView.VIEW_STATE_EMPTY } }
        assertEquals(listOf(null, null), listOf(friendship(ann, cat), friendship(ann, eve)))
    }

    @Test
    fun answersThatCannotReachTheServerShowTheFailure() {
        val bob = Phones.user("bob@example.com", "Bob")
        befriend(bob, ann, accept = false)
        befriend(ann, Phones.user("cat@example.com", "Cat"))
        Phones.signIn(ann, "ann@example.com")
        val list = Phones.home().findViewById<RecyclerView>(R.id.friendsRecyclerView)
        val (bobRow, catRow) = rows(list, 2)
        // Reads the latest toast and then clears it, so the second check cannot pass on the first
        // toast.
        fun failure() = TestBackend.toast().also { ShadowToast.reset() }
        Phones.offline {
            bobRow.performClick()
            sheet(R.id.rejectFriendRequest)
            assertTrue(failure().startsWith("Failed to connect"))
            catRow.performLongClick()
            sheet(R.id.confirmDeleteFriend)
            assertTrue(failure().startsWith("Failed to connect"))
        }
        // After both failures the two rows stay and the pending request is still stored.
        assertEquals(2, list.adapter!!.itemCount)
        assertNotNull(friendship(bob, ann))
    }

    @Test
    fun aRefreshThatFailsStopsItsSpinner() {
        befriend(ann, Phones.user("bob@example.com", "Bob"))
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        rows(home.findViewById(R.id.friendsRecyclerView), 1)
        val friends = home.getVisibleFragment() as FriendsFragment
        val swipe = friends.requireView() as SwipeRefreshLayout
        Phones.offline {
            swipe.isRefreshing = true // as a pull on the list does, before it asks for the refresh
            // Called directly, with the spinner already set, so that only the refresh path is
            // under test.
            friends.refreshFriends()
            TestBackend.toast()
        }
        // A failed refresh must turn the spinner off again.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun deletingTheLastFriendLeavesTheEmptyState() {
        val bob = Phones.user("bob@example.com", "Bob")
        befriend(ann, bob)
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        val list = home.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        rows(list, 1)[0].performLongClick()
        sheet(R.id.confirmDeleteFriend)
        // The deletion ends in the empty state with no friendship left on the server.
        Phones.toast("Friend deleted")
        assertNull(friendship(ann, bob))
        val state = home.findViewById<MultiStateView>(R.id.multiStateView)
        assertEquals(MultiStateView.VIEW_STATE_EMPTY, state.viewState)

        // The empty state's button leads to the search screen with its chips input.
        home.findViewById<android.view.View>(R.id.findFriendsButton).performClick()
        TestBackend.waitFor("the search screen") { home.findViewById<android.view.View>(R.id.chips_input) }
    }

    @Test
    fun answersToRequestsAndFriendsThatAreGoneShowTheServersRefusal() {
        val bob = Phones.user("bob@example.com", "Bob")
        val cat = Phones.user("cat@example.com", "Cat")
        befriend(bob, ann, accept = false)
        befriend(cat, ann)
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        val list = home.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        // sortedBy on a Boolean puts false first, so the row named "Cat Doe" comes first whatever
        // order the list shows.
        val (catRow, bobRow) = rows(list, 2).sortedBy { it.findViewById<TextView>(R.id.friendNameTextView).text.toString() != "Cat Doe" }
        // Meanwhile Bob withdraws his request and Cat ends the friendship on their phones.
        bob.call("DELETE", "AccountProfiles/${bob.pid}/reject-friendship/${friendship(bob, ann)!!.id}")
        cat.call("DELETE", "AccountProfiles/${cat.pid}/delete-friend/${ann.pid}")

        bobRow.performClick()
        sheet(R.id.rejectFriendRequest)
        Phones.toast("This friend request no longer exists.")
        catRow.performLongClick()
        sheet(R.id.confirmDeleteFriend)
        Phones.toast("This friend was not found.")
        // Both refusals leave the two rows in place.
        assertEquals(2, list.adapter!!.itemCount)
    }

    /**
     * Types [query] into the search screen's chips, picks the suggestion [name], and sends [message]; with
     * [failFirst] the first send meets a server that is down.
     */
    private fun requestThroughSearch(home: android.app.Activity, query: String, name: String, message: String,
                                     failFirst: Boolean = false) {
        val chips = TestBackend.waitFor("the search screen") { home.findViewById<ChipsInput>(R.id.chips_input) }
        // Sending before any chip is chosen only brings up a prompt.
        home.findViewById<android.view.View>(R.id.sendButton).performClick()
        Phones.toast("Please add at least one friend to send the invitations")
        chips.editText.setText(query)
        // Phones.find looks inside the chips view for a shown TextView that starts with the
        // suggested name.
        val suggestion = TestBackend.waitFor("the suggestion $name") { Phones.find(chips) { it is TextView && it.text.startsWith(name) && it.isShown } }
        suggestion.performClick()
        home.findViewById<TextView>(R.id.messageEditText).text = message
        val send = home.findViewById<android.view.View>(R.id.sendButton)
        // With failFirst, the first send fails offline with the generic error and leaves the
        // button enabled, so the send below retries it.
        if (failFirst) Phones.offline {
            send.performClick()
            Phones.toast(home.getString(R.string.generic_error_message))
            assertTrue(send.isEnabled)
        }
        send.performClick()
        // a later task may hide the banner again (Alerter.hide on a connectivity answer), so it is caught as it shows
        assertEquals("Your friend request was sent.", HomeTestSupport.awaitBanner(home))
    }

    @Test
    fun searchingFromTheFriendsTabSendsARequest() {
        val bob = Phones.user("bob@example.com", "Bob")
        befriend(ann, Phones.user("cat@example.com", "Cat"))
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        rows(home.findViewById(R.id.friendsRecyclerView), 1)
        Phones.menu(home)
        sheet(R.id.searchFriendsDMF)
        requestThroughSearch(home, "bo", "Bob Doe", "Hi Bob", failFirst = true)
        val f = friendship(ann, bob)!!
        // The stored request has Ann's pid as requester, no accepted time and the typed message.
        assertEquals(listOf(ann.pid.toLong(), null, "Hi Bob"), listOf(f.requester, f.acceptedAt, f.message))
        // After sending, the app returns to the friends list.
        TestBackend.waitFor("the friends list again") { home.findViewById<RecyclerView>(R.id.friendsRecyclerView)?.takeIf { it.isShown } }
    }

    @Test
    fun searchingFromTheChatTabSendsARequest() {
        val bob = Phones.user("bob@example.com", "Bob")
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        home.findViewById<android.view.View>(R.id.action_chats).performClick()
        // The search sits behind the menu of the chat list's friends tab.
        val tabs = home.findViewById<TabLayout>(R.id.chat_main_tab_layout)
        // The friends tab is the last tab of the chat tab layout, found once it exists.
        TestBackend.waitFor("the friends chat tab") { tabs.getTabAt(tabs.tabCount - 1) }.view.performClick()
        Phones.menu(home)
        sheet(R.id.searchFriendsDMF)
        // An empty message is sent, and the request is still stored with Ann as requester.
        requestThroughSearch(home, "doe", "Bob Doe", "")
        assertEquals(ann.pid.toLong(), friendship(ann, bob)!!.requester)
    }

    @Test
    fun leavingTheSearchWhileItWaitsForTypingToPauseIsQuiet() {
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        TestBackend.waitFor("the empty state") { home.findViewById<View>(R.id.findFriendsButton)?.takeIf { it.isShown } }.performClick()
        val chips = TestBackend.waitFor("the search screen") { home.findViewById<ChipsInput>(R.id.chips_input) }
        assertEquals(emptyList<Throwable>(), TestBackend.crashes {
            // Over a second passes before typing; the text is then set and the screen left at
            // once, before the search runs.
            Thread.sleep(1100)
            chips.editText.setText("bo")
            home.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            // Real time passes beyond that pause and the looper then runs, so any late search
            // reply reaches a screen that has gone; no Rx error may result.
            Thread.sleep(1500) // past the pause the search waits for
            shadowOf(Looper.getMainLooper()).idle()
        })
    }

    @Test
    fun aRecycledFacebookRowShowsItsOwnFriendsCheck() {
        val adapter = FacebookFriendsAdapter(arrayListOf(FacebookFriendModel("1", "fb-1", "Bob Doe", ""), FacebookFriendModel("2", "fb-2", "Cat Doe", "")))
        // The view holder is built with a bare FrameLayout parent, so no activity or RecyclerView
        // is needed.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)
        holder.fbFriendCardView.performClick()
        // Rebinding the same holder to the second item must clear the check set for the first.
        adapter.onBindViewHolder(holder, 1) // scrolled on: the row now shows Cat
        assertFalse(holder.friendCheckBox.isChecked)
        holder.fbFriendCardView.performClick()
        // Selecting the second row as well yields both account ids in order, so the selection
        // follows items rather than holders.
        assertEquals(listOf("1", "2"), adapter.selectedAccountIds)
    }

    @Test
    fun facebookFriendsWithAnAccountAreListedAndInvited() {
        val bob = Phones.user("bob@example.com", "Bob", facebookId = "fb-bob")
        FakeGraph.install()
        // Running the SDK's init provider initialises the Facebook SDK before the access token is
        // set.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java) // as the platform does at start
        // Of the two friends in the graph reply, only one has an account, so the list shows a
        // single row.
        FakeGraph.friends = """{"data":[{"id":"fb-bob","name":"Bob Doe"},{"id":"fb-zed","name":"Zed Roe"}]}"""
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-ann", null, null, null, null, null, null, null))
        Phones.signIn(ann, "ann@example.com", facebook = true)
        val home = Phones.home()
        TestBackend.waitFor("the empty state") { home.findViewById<android.view.View>(R.id.findFriendsButton)?.takeIf { it.isShown } }.performClick()
        sheet(R.id.searchFriendsFacebook)
        val list = TestBackend.waitFor("the Facebook list") { home.findViewById<RecyclerView>(R.id.fbFriendsRecyclerView) }
        // Sending with no row selected only brings up the prompt.
        shadowOf(home).clickMenuItem(R.id.send_invitations)
        Phones.toast("Please add at least one friend to send the invitations")

        val row = rows(list, 1)[0]
        assertEquals("Bob Doe", row.findViewById<TextView>(R.id.friendNameTextView).text.toString())
        row.findViewById<android.view.View>(R.id.fbFriendCardView).performClick()
        shadowOf(home).clickMenuItem(R.id.send_invitations)
        Phones.toast("Your friend requests are on the way! Your friends will be notified shortly.")
        assertEquals(ann.pid.toLong(), friendship(ann, bob)!!.requester)

        // Sent again, and the screen left before the server answers.
        TestBackend.waitFor("the empty state") { home.findViewById<android.view.View>(R.id.findFriendsButton)?.takeIf { it.isShown } }.performClick()
        sheet(R.id.searchFriendsFacebook)
        val again = rows(TestBackend.waitFor("the Facebook list") { home.findViewById<RecyclerView>(R.id.fbFriendsRecyclerView) }, 1)[0]
        again.findViewById<android.view.View>(R.id.fbFriendCardView).performClick()
        assertEquals(emptyList<Throwable>(), TestBackend.crashes {
            // While Db's monitor is held here, any backend code that synchronizes on Db waits, so
            // the send and the back press both happen before a reply can form.
            synchronized(Db) {
                shadowOf(home).clickMenuItem(R.id.send_invitations)
                home.onBackPressed()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Real time then lets the reply arrive and the looper deliver it to the closed screen,
            // which must not raise an Rx error.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
        })
    }

    @Test
    fun theInviteLinkIsShared() {
        befriend(ann, Phones.user("bob@example.com", "Bob"))
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        rows(home.findViewById(R.id.friendsRecyclerView), 1)
        home.findViewById<android.view.View>(R.id.inviteFriendsButton).performClick()
        // The started intent is a chooser that wraps the actual share intent.
        val chooser = TestBackend.nextStarted(home)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text carries Ann's pid as the invite id.
        assertEquals("Join me on Date My Friend: https://links.example/invite?id=${ann.pid}", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
