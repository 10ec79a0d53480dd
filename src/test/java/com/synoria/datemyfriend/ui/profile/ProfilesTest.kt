/*
 * Drives profile screens in HomeActivity under Robolectric, with Phones creating users, signing in
 * and befriending, Db holding the fake server's records and FirebaseDatabase.valueAt reading back
 * realtime data. The tests cover the bottom navigation, the user's own wingman or dater profile
 * with picture and gallery changes made through the gallery and camera pickers, and a friend's
 * profile with its gallery, favourites and private chat. They also cover the report, share and
 * block menu actions, their failure once the other account is deleted, and leaving the screen
 * while such a request runs. Db is read only while holding its lock, and nearly every screen check
 * is polled with TestBackend.waitFor because loading is asynchronous.
 */
package com.synoria.datemyfriend.ui.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.provider.MediaStore
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import java.io.File
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.friends.Phone
import com.synoria.datemyfriend.ui.friends.Phones
import com.synoria.datemyfriend.ui.friends.Phones.befriend
import com.synoria.datemyfriend.ui.friends.Phones.rows
import com.synoria.datemyfriend.ui.fullscreenphoto.FullscreenPhotoActivity
import com.synoria.datemyfriend.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import restbackend.Db
import android.os.Looper
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.ui.profile.dater.adapter.UserProfileGalleryAdapter
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /**
     * Recreated in setUp, so every test starts with a fresh ann whose pid and uid the assertions
     * use.
     */
    private lateinit var ann: Phone

    @Before
    fun setUp() {
        Phones.reset()
        ann = Phones.user("ann@example.com", "Ann")
    }

    /**
     * Returns the first visible child fragment of the tab the pager shows.
     */
    private fun visibleIn(home: HomeActivity): androidx.fragment.app.Fragment? {
        val pager = home.findViewById<ViewPager>(R.id.view_pager)
        // Picks the HostFragment at the pager's index among the activity's host fragments, so page
        // 2 reads the third one; this relies on the hosts being kept in page order.
        val host = home.supportFragmentManager.fragments.filter { it is com.synoria.datemyfriend.ui.common.HostFragment }[pager.currentItem]
        return host.childFragmentManager.fragments.firstOrNull { it.isVisible }
    }

    /** Answers the picker the app started: the gallery with a picture, or the camera writing one. */
    private fun pick(home: HomeActivity, id: Int) {
        // Chooses the option id on the picture-source sheet, which makes the app start the
        // matching picker.
        Phones.sheet(id)
        val picker = TestBackend.nextStarted(home)
        // A PNG written to the cache directory serves as the picked or photographed picture.
        val file = TestBackend.pngFile(home.cacheDir)
        // For the gallery the result carries the file's Uri; for the camera the bytes go to the
        // EXTRA_OUTPUT path the app passed and the result intent stays empty.
        val data = if (id == R.id.from_gallery) Intent().setData(Uri.fromFile(file)) else Intent().also {
            File(picker.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(file.readBytes())
        }
        // Hands the result to the home activity as if the picker returned OK.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, data)
    }

    /**
     * Lists the featured flag of each of p's images in the order Db.images yields them; [false,
     * true] means two images with the second featured.
     */
    private fun images(p: Phone) = synchronized(Db) { Db.images.values.filter { it.profileId == p.pid.toLong() }.map { it.featured } }

    @Test
    fun homeHasThreeTabsAndTheAvatarOpensTheOwnWingmanProfile() {
        // CAMERA is granted to the application before any picker is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        val pager = home.findViewById<ViewPager>(R.id.view_pager)
        val bar = home.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation_home)
        // The bottom bar holds exactly three items.
        assertEquals(3, bar.menu.size())
        // Taps the items right to left and waits for the pager to follow each, so the test ends on
        // page 0.
        for (i in listOf(2, 1, 0)) {
            bar.getBottomNavigationItemView(i).performClick()
            TestBackend.waitFor("page $i") { pager.currentItem.takeIf { it == i } }
        }
        home.findViewById<View>(R.id.profile_image_navigation).performClick()
        val picture = TestBackend.waitFor("the own wingman profile") { home.findViewById<View>(R.id.imageview_wingman_profile_picture) }
        // The title starts with the name and a comma, and take(5) compares just that prefix.
        assertEquals("Ann, ", home.findViewById<TextView>(R.id.textview_toolbar_title).text.take(5))

        // A long press offers a new picture; choosing the gallery replaces the featured one.
        picture.performLongClick()
        pick(home, R.id.from_gallery)
        // The old picture loses featured and the new one gains it, giving [false, true].
        TestBackend.waitFor("the new picture saved") { images(ann).takeIf { it == listOf(false, true) } }
        // The thumbnail URL of the now-featured image must become the stored thumbnail URL.
        val url = synchronized(Db) { Db.urls(Db.featured(ann.pid.toLong()))!!["thumbnail"] }
        TestBackend.waitFor("the stored picture") { GlobalSharedPreferences.getString("profilePictureThumbnailUrl", "").takeIf { it == url } }

        // A plain tap, unlike the long press, opens the picture full screen.
        picture.performClick()
        val photo = TestBackend.open<FullscreenPhotoActivity>(TestBackend.nextStarted(home))
        assertTrue(photo.findViewById<View>(R.id.imageview_fullscreen).isShown)
    }

    @Test
    fun aDatersAvatarOpensTheOwnTabsWhereGalleryAndPictureChange() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        Phones.signIn(dan, "dan@example.com", dater = true)
        val home = Phones.home()
        home.findViewById<View>(R.id.profile_image_navigation).performClick()
        val tabs = TestBackend.waitFor("the own dater tabs") { home.findViewById<TabLayout>(R.id.user_profile_tab_layout) }
        // An own dater profile shows these three tabs in this order; tab 1 holds the gallery.
        assertEquals(listOf("Field", "Profile", "Favorites"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.view.performClick()
        val gallery = home.findViewById<RecyclerView>(R.id.recyclerview_dater_gallery)
        rows(gallery, 1)[0].performClick() // the add button
        pick(home, R.id.from_camera)
        // The camera photo adds a second row and an unfeatured image after the featured picture:
        // [true, false].
        TestBackend.waitFor("the photo in the gallery") { rows(gallery, 2).takeIf { images(dan) == listOf(true, false) } }

        home.findViewById<View>(R.id.imageview_dater_profile_picture).performLongClick()
        pick(home, R.id.from_gallery)
        // Replacing the profile picture adds a third, featured image and unfeatures the old one:
        // [false, false, true].
        TestBackend.waitFor("the new picture saved") { images(dan).takeIf { it == listOf(false, false, true) } }

        // A long press on the first gallery row asks to delete; confirming removes that photo,
        // leaving one row and [false, true].
        rows(gallery, 2)[0].performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("the photo deleted") { rows(gallery, 1).takeIf { images(dan) == listOf(false, true) } }
    }

    @Test
    fun theOwnDaterProfileLoadsWithoutAStoredPictureAndALongPressFollowsARemovedRow() {
        // Two photos exist before sign-in, so with the add row the gallery shows three rows.
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        Phones.addPhoto(dan)
        Phones.addPhoto(dan)
        Phones.signIn(dan, "dan@example.com", dater = true)
        // Empties both stored picture URLs, so the profile must load with no stored picture.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, "")
            .put(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, "").commit()
        val home = Phones.home()
        home.findViewById<View>(R.id.profile_image_navigation).performClick()
        TestBackend.waitFor("the own dater tabs") { home.findViewById<TabLayout>(R.id.user_profile_tab_layout) }.getTabAt(1)!!.view.performClick()
        TestBackend.waitFor("the own profile") { home.findViewById<TextView>(R.id.textview_dater_name)?.takeIf { it.text.startsWith("Dan, ") } }

        // Without an item animator, row changes apply at once and the rows read next match the
        // adapter.
        val gallery = home.findViewById<RecyclerView>(R.id.recyclerview_dater_gallery).apply { itemAnimator = null }
        // rows(gallery, 3) comes first so the adapter is read once all three rows are present.
        val adapter = rows(gallery, 3).let { gallery.adapter as UserProfileGalleryAdapter }
        // The image at index 1 moves to index 0 once index 0 is removed, so its id is kept to
        // check the delete.
        val next = adapter.getImageAtIndex(1).id
        adapter.removeItem(0)
        // The long press on the new first row must act on the image that moved there, not on the
        // removed one.
        rows(gallery, 2)[0].performLongClick()
        TestBackend.waitFor("the delete question") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // takeIf yields true only once next is absent from Db.images, so the wait ends when that
        // image is deleted.
        TestBackend.waitFor("the photo after the removed one deleted") { true.takeIf { synchronized(Db) { next.toLong() !in Db.images } } }
    }

    /** Ann's home with her friends listed; taps the friend [name]. */
    private fun openFriend(count: Int, name: String): HomeActivity {
        // count is how many friend rows must be present before the row whose name starts with name
        // is tapped.
        Phones.signIn(ann, "ann@example.com")
        val home = Phones.home()
        rows(home.findViewById(R.id.friendsRecyclerView), count)
            .first { it.findViewById<TextView>(R.id.friendNameTextView).text.startsWith(name) }.performClick()
        return home
    }

    @Test
    fun aWingmanFriendsProfileStartsAPrivateChat() {
        val bob = Phones.user("bob@example.com", "Bob")
        befriend(bob, ann)
        val home = openFriend(1, "Bob")
        // The send-message button is polled until shown, since it appears only after the profile
        // loads.
        TestBackend.waitFor("the send message button") { home.findViewById<View>(R.id.beginChatWingman)?.takeIf { it.isShown } }.performClick()
        val chat = TestBackend.waitFor("the private chat") { visibleIn(home) as? ChatFragment }
        // The chat index is keyed by ann's uid then bob's uid, and its chatId names the
        // private_chats node checked next.
        val entry = FirebaseDatabase.valueAt("user_private_chats/${ann.uid}/${bob.uid}") as Map<*, *>
        val members = FirebaseDatabase.valueAt("private_chats/${entry["chatId"]}/members") as Map<*, *>
        // The new private chat has exactly the two users as members.
        assertEquals(setOf(ann.uid, bob.uid), members.keys)
        assertEquals(entry["chatId"], chat.chatId)
    }

    @Test
    fun aDaterFriendsProfileShowsItsGalleryFullScreenAndTheirChat() {
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        Phones.addPhoto(dan)
        // Dan's phone started a private chat with Ann earlier.
        FirebaseDatabase.getInstance().getReference("user_private_chats/${ann.uid}/${dan.uid}")
            .setValue(mapOf("chatId" to "pc1", "status" to "PendingMessage", "name" to "Dan", "avatar" to ""))
        // ann's chat index already holds an entry for dan with chatId pc1.
        val home = onDansProfile(dan)
        assertTrue(home.findViewById<TextView>(R.id.textview_dater_name).text.startsWith("Dan, "))
        assertEquals("Hi", home.findViewById<TextView>(R.id.textview_dater_bio).text.toString())
        rows(home.findViewById(R.id.recyclerview_dater_gallery), 1)[0].performClick()
        val photo = TestBackend.open<FullscreenPhotoActivity>(TestBackend.nextStarted(home))
        assertTrue(photo.findViewById<View>(R.id.imageview_fullscreen).isShown)

        home.findViewById<View>(R.id.beginChatDater).performClick()
        // The dater's chat button opens the existing pc1 chat rather than making a new one.
        assertEquals("pc1", TestBackend.waitFor("the private chat") { visibleIn(home) as? ChatFragment }.chatId)
    }

    @Test
    fun aMatchInAFriendsFavoritesOpensItsProfile() {
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        val mia = Phones.user("mia@example.com", "Mia", dater = true)
        befriend(ann, dan)
        // dan favourites mia, so mia is the only row in dan's favourites tab.
        dan.call("POST", "Favorites/new", mapOf("daterProfileId" to dan.pid, "matchProfileId" to mia.pid))
        val home = openFriend(1, "Dan")
        TestBackend.waitFor("the dater's tabs") { home.findViewById<TabLayout>(R.id.user_profile_tab_layout) }.getTabAt(2)!!.view.performClick()
        rows(home.findViewById(R.id.favoritesRecyclerView), 1)[0].performClick()
        val name = TestBackend.waitFor("the match's profile") { home.findViewById<TextView>(R.id.textview_dater_name)?.takeIf { it.text.startsWith("Mia, ") } }
        // A match's profile opened from a friend's favourites shows no chat button.
        assertFalse(home.findViewById<View>(R.id.beginChatDater).isShown)
        assertTrue(name.isShown)
    }

    /** Ann opens her dater friend Dan's profile tab. */
    private fun onDansProfile(dan: Phone): HomeActivity {
        befriend(ann, dan)
        val home = openFriend(1, "Dan")
        TestBackend.waitFor("the dater's tabs") { home.findViewById<TabLayout>(R.id.user_profile_tab_layout) }.getTabAt(1)!!.view.performClick()
        // Waits until the name is filled in, so callers act on a loaded profile.
        TestBackend.waitFor("the profile") { home.findViewById<TextView>(R.id.textview_dater_name)?.takeIf { it.text.isNotEmpty() } }
        return home
    }

    /**
     * Waits for a shown alert dialog with exactly this title; a dialog with any other title does
     * not count.
     */
    private fun dialog(title: String): AlertDialog = TestBackend.waitFor("the dialog $title") {
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title }
    }

    /**
     * Each flag as reporter, reported, type and message, with both ids as strings to compare
     * against pid.
     */
    private fun flags() = synchronized(Db) { Db.flags.values.map { listOf(it.reporter.toString(), it.reported.toString(), it.type, it.message) } }

    @Test
    fun aProfileIsReportedSharedAndBlocked() {
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        val home = onDansProfile(dan)
        // Spam and inappropriate photos are sent straight away and answered with a dialog.
        shadowOf(home).clickMenuItem(R.id.action_spam)
        dialog("Report sent").dismiss()
        shadowOf(home).clickMenuItem(R.id.action_inappropriate_photos)
        dialog("Report sent").dismiss()

        // Other opens a screen for details before anything is sent.
        shadowOf(home).clickMenuItem(R.id.action_other)
        val details = TestBackend.waitFor("the report screen") { home.findViewById<EditText>(R.id.report_additional_info) }
        // Blank details, here two spaces, are refused with a toast and send nothing.
        details.setText("  ")
        shadowOf(home).clickMenuItem(R.id.action_report_send)
        Phones.toast("Please add some details.")
        details.setText("Rude in chat")
        shadowOf(home).clickMenuItem(R.id.action_report_send)
        // Confirming the dialog leads back to the profile.
        dialog("Report sent").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("the profile again") { home.findViewById<TextView>(R.id.textview_dater_name)?.takeIf { it.isShown } }
        // Three flags in the order sent; only OTHER carries a message.
        assertEquals(listOf(listOf(ann.pid, dan.pid, "SPAM_PROFILE", null), listOf(ann.pid, dan.pid, "PHOTOS", null),
            listOf(ann.pid, dan.pid, "OTHER", "Rude in chat")), flags())

        shadowOf(home).clickMenuItem(R.id.action_share_profile)
        // The share action starts a chooser, and the shared text sits in the wrapped intent's
        // EXTRA_TEXT.
        val share = TestBackend.nextStarted(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Join me on Date My Friend: https://links.example/profile?id=${dan.pid}", share.getStringExtra(Intent.EXTRA_TEXT))

        // Blocking is written to Db and to Firebase on both sides, under the blocker's
        // blocked_users and the blocked user's blocked_me, and home returns to the friends list.
        shadowOf(home).clickMenuItem(R.id.action_block_user)
        assertEquals(home.getString(R.string.block_user_success_message), HomeTestSupport.awaitBanner(home))
        assertEquals(true, synchronized(Db) { Db.blocked(ann.pid.toLong(), dan.pid.toLong()) })
        assertEquals(true, FirebaseDatabase.valueAt("users/${ann.uid}/blocking/blocked_users/${dan.uid}"))
        assertEquals(true, FirebaseDatabase.valueAt("users/${dan.uid}/blocking/blocked_me/${ann.uid}"))
        TestBackend.waitFor("the friends list again") { home.findViewById<View>(R.id.friendsRecyclerView)?.takeIf { it.isShown } }
    }

    @Test
    fun reportsAndBlocksOfAnAccountThatIsGoneFail() {
        val dan = Phones.user("dan@example.com", "Dan", dater = true)
        val home = onDansProfile(dan)
        // Deleting dan's account after the profile loaded makes both following actions fail.
        dan.call("DELETE", "Accounts/${dan.aid}/deletion")
        shadowOf(home).clickMenuItem(R.id.action_spam)
        dialog("Report failed").dismiss()
        shadowOf(home).clickMenuItem(R.id.action_block_user)
        Phones.toast("The user could not be blocked.")
        // No flag was stored by the failed report.
        assertEquals(emptyList<Any>(), flags())
    }

    @Test
    fun leavingAProfileOrTheReportScreenWhileARequestRunsCrashesNothing() {
        // The assertion expects TestBackend.crashes to give no Throwable for the whole block.
        assertEquals(emptyList<Throwable>(), TestBackend.crashes {
            val dan = Phones.user("dan@example.com", "Dan", dater = true)
            befriend(ann, dan)
            Phones.signIn(ann, "ann@example.com")
            // One pass sends an Other report and the other blocks.
            for (report in listOf(true, false)) {
                // The controller is kept so the activity can be torn down while the request is
                // still running.
                val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
                val home = controller.get()
                rows(home.findViewById(R.id.friendsRecyclerView), 1)[0].performClick()
                TestBackend.waitFor("the dater's tabs") { home.findViewById<TabLayout>(R.id.user_profile_tab_layout) }.getTabAt(1)!!.view.performClick()
                TestBackend.waitFor("the profile") { home.findViewById<TextView>(R.id.textview_dater_name)?.takeIf { it.text.isNotEmpty() } }
                if (report) {
                    shadowOf(home).clickMenuItem(R.id.action_other)
                    TestBackend.waitFor("the report screen") { home.findViewById<EditText>(R.id.report_additional_info) }.setText("Rude in chat")
                    shadowOf(home).clickMenuItem(R.id.action_report_send)
                } else {
                    shadowOf(home).clickMenuItem(R.id.action_block_user)
                }
                // Destroys the activity right after the request starts; the sleep lets the request
                // finish and idling the main looper runs its callbacks against the destroyed
                // screen.
                controller.pause().stop().destroy()
                Thread.sleep(1000)
                shadowOf(Looper.getMainLooper()).idle()
            }
        })
    }
}
