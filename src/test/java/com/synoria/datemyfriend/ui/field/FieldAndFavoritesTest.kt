/*
 * Drives HomeActivity under Robolectric against TestBackend. Each test creates daters through
 * backend calls and stores a logged-in session in GlobalSharedPreferences. It then opens the
 * own-profile pager and acts on its field tab (index 0) and favourites tab (index 2). Every UI
 * wait goes through settle, which advances the main looper in 50 ms steps inside
 * TestBackend.waitFor until a probe returns non-null, so assertions only run on settled views.
 * Server state is then read back directly through list and names. setUp resets the backend and
 * collects unhandled Rx errors, and tearDown destroys the activity and requires that collection to
 * be empty.
 */
package com.synoria.datemyfriend.ui.field

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.kennyc.view.MultiStateView
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.TestBackend.call
import com.synoria.datemyfriend.TestBackend.waitFor
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.*
import com.synoria.datemyfriend.ui.friends.Phones
import com.synoria.datemyfriend.ui.home.HomeActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.Period

/**
 * The dater's field of matches and favourites (own profile tabs reached from Home's toolbar avatar), and
 * favouriting a match for friends, against the replacement backend; then the server's rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class FieldAndFavoritesTest {
    /**
     * Kept so that tearDown can take the activity through its lifecycle; it stays null in a test
     * that never calls home.
     */
    private var controller: ActivityController<HomeActivity>? = null

    /** What the app leaves unhandled on its Rx streams: on a device, a crash. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun setUp() {
        TestBackend.reset()
        // Rx errors are recorded here instead of being rethrown, so a failure on a background
        // stream surfaces as the assertion in tearDown.
        RxJavaPlugins.setErrorHandler { crashes += it }
    }

    /** Destroyed so that its fragments leave the process-wide event bus alone in later tests. */
    @After
    fun tearDown() {
        // The safe calls make this a no-op when no activity was built; pause, stop and destroy
        // follow the lifecycle order.
        controller?.pause()?.stop()?.destroy()
        // The handler is reset before the assertion, so a failing assertion does not leave it
        // installed for the next test.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * Reads pid and token from the sign-up JSON on each access; a missing key fails there rather
     * than at construction.
     */
    private class Dater(val account: JsonObject, val name: String) {
        val pid: String get() = account["accountProfileId"].asString
        val token: String get() = account["token"].asString
    }

    /**
     * A dater with saved settings. [has] and [wants] pick by name in the DATER and MATCH lists (gender, race,
     * religion); [ages] is the match age range.
     */
    private fun dater(name: String, born: Int = 1990, has: List<String> = listOf("FEMALE"), wants: List<String> = emptyList(),
                      ages: Pair<Int, Int>? = null, saved: Boolean = true, isDater: Boolean = true): Dater {
        // The address is derived from the lowercased name, so two daters in one test need
        // different names; settings are left unsaved here and saved below.
        val d = Dater(TestBackend.signUp("${name.lowercase()}@example.com", dater = isDater, settingsSaved = false), name)
        // The birthdate always uses 5/17 with only the year varying, which is the same day age()
        // computes from.
        call("PUT", "Accounts/${d.account["id"].asString}/account-profile", mapOf("firstname" to name, "birthdate" to "5/17/$born"), d.token)
        // With saved false the account keeps only its profile, as the non-dater friend in
        // favouriteAMatchForFriends needs.
        if (!saved) return d
        // The server's own settings document is fetched, so the POST sends back its full structure
        // with only the selected flags and ages changed.
        val settings = call("GET", "AccountProfiles/${d.pid}/dater-settings", token = d.token).second!!
        // Sets selected on every option of GENDER, RACE and RELIGION in the group, true only when
        // its name is listed; for example has = ["FEMALE"] selects FEMALE and leaves every race
        // and religion unselected, and an empty list clears the whole group.
        fun pick(group: String, names: List<String>) = listOf("GENDER", "RACE", "RELIGION").forEach { key ->
            settings.getAsJsonObject(group).getAsJsonArray(key).map { it.asJsonObject }.forEach { it.addProperty("selected", it["name"].asString in names) }
        }
        pick("DATER", has)
        pick("MATCH", wants)
        // With ages null the server's default match range is sent back unchanged.
        ages?.let { (min, max) ->
            settings.getAsJsonObject("MATCH").getAsJsonObject("AGE").apply {
                getAsJsonObject("MIN_RANGE").addProperty("value", "$min")
                getAsJsonObject("MAX_RANGE").addProperty("value", "$max")
            }
        }
        call("POST", "AccountProfiles/${d.pid}/dater-settings", settings, d.token)
        return d
    }

    /**
     * Whole years from 17 May of the birth year to today; someone born in 1992 is (this year −
     * 1992) from 17 May onward and one less before it.
     */
    private fun age(born: Int) = Period.between(LocalDate.of(born, 5, 17), LocalDate.now()).years

    private fun befriend(a: Dater, b: Dater) = TestBackend.befriend(a.pid, a.token, b.pid, b.token)

    private fun favourite(dater: Dater, match: Dater, by: Dater = dater) =
        call("POST", "Favorites/new", mapOf("daterProfileId" to dater.pid, "matchProfileId" to match.pid), by.token)

    private fun list(path: String, token: String) = TestBackend.list(path, token)

    /**
     * One string field from each element of a list response, in the order the server returns them.
     */
    private fun names(path: String, token: String, key: String) = list(path, token).map { it.asJsonObject[key].asString }

    /**
     * Runs main-looper tasks that fall due within ms of virtual time, which lets posted UI work
     * and delays progress.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each pass of waitFor idles 50 ms and then probes, and the first non-null result is returned.
     */
    private fun <T : Any> settle(what: String, probe: () -> T?): T = waitFor(what) { idle(); probe() }

    /** Home as the app leaves it after a dater's log-in; [tutorialsSeen] keeps the tutorial overlays away. */
    private fun home(me: Dater, tutorialsSeen: Boolean = true): HomeActivity {
        // Mirrors the preferences a log-in leaves; the friends and profile tutorials are always
        // marked done, while the field and favourites ones follow tutorialsSeen.
        mapOf<GlobalPersistenceKeys, Any>(
            TOKEN to me.token, ACCOUNT_PROFILE_ID to me.pid, ACCOUNT_ID to me.account["id"].asString, IS_USER_DATER to true,
            FIREBASE_UID to me.account["extraUID"].asString, USER_FIRST_NAME to me.name, FRIENDS_TUTORIAL_COMPLETED to true,
            PROFILE_TUTORIAL_COMPLETED to true, FIELD_TUTORIAL_COMPLETED to tutorialsSeen,
            FAVORITES_TUTORIAL_COMPLETED to tutorialsSeen, FAVORITES_TUTORIAL_NODATA_COMPLETED to tutorialsSeen
        ).forEach { (k, v) -> GlobalSharedPreferences.put(k.value, v) }
        GlobalSharedPreferences.commit()
        FirebaseAuth.getInstance().signInWithCustomToken(me.account["extraToken"].asString)
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Every caller therefore starts on the own-profile pager rather than on Home's first
        // screen.
        return controller!!.get().also { openOwnProfile(it) }
    }

    private fun openOwnProfile(home: HomeActivity) {
        TestBackend.click(home, R.id.profile_image_navigation)
        settle("the own profile") { home.findViewById<View>(R.id.user_profile_view_pager) }
    }

    /** Taps a tab of the own profile; the pager's scroll ends on drawn frames, as on a device. */
    private fun HomeActivity.tab(index: Int) {
        val tabs = findViewById<TabLayout>(R.id.user_profile_tab_layout)
        // The TabLayout's first child is the strip holding one view per tab, so index selects the
        // tab to click.
        assertTrue((tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick())
        // The canvas is sized from the decor view, so layout must already have run; drawing into
        // it lets scroll steps that wait on frames advance.
        val frame = Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888))
        // Two rounds of 700 ms and a draw let the pager's page change finish before the last short
        // idle.
        repeat(2) { idle(700); window.decorView.draw(frame) }
        idle()
    }

    private fun HomeActivity.cards(): RecyclerView = findViewById(R.id.fieldRecyclerView)

    /** The field card in full view once the field is still, which must be [name]'s. */
    private fun HomeActivity.card(name: String): View = settle("$name's card") {
        val lm = cards().layoutManager as LinearLayoutManager
        // Accepts the first fully visible card only while the list is shown, idle and not
        // animating; the name label reads "Name, age", hence startsWith.
        lm.findViewByPosition(lm.findFirstCompletelyVisibleItemPosition())?.takeIf {
            cards().isShown && cards().scrollState == RecyclerView.SCROLL_STATE_IDLE && !cards().isAnimating && text(it, R.id.fieldUserName).startsWith(name)
        }
    }

    /** Stars [name]'s card; it leaves the field for [next]'s, or for the end of the field. */
    private fun HomeActivity.star(name: String, next: String?) {
        // Starring must remove the card, so the wait then targets the following card, or the empty
        // state when next is null.
        assertTrue(card(name).findViewById<View>(R.id.fieldStarButton).performClick())
        if (next != null) card(next) else endOfField()
    }

    private fun HomeActivity.favourites(count: Int): RecyclerView = settle("$count favourites") {
        findViewById<RecyclerView>(R.id.favoritesRecyclerView)?.takeIf { list ->
            val state = (list.parent as MultiStateView).viewState
            // Zero favourites is recognised by the EMPTY state rather than by a child count;
            // otherwise the state must be CONTENT with exactly count row views.
            if (count == 0) state == MultiStateView.VIEW_STATE_EMPTY else state == MultiStateView.VIEW_STATE_CONTENT && list.childCount == count
        }
    }

    /**
     * The end of the field is the EMPTY state of the MultiStateView that wraps the card list.
     */
    private fun HomeActivity.endOfField(): MultiStateView =
        settle("the end of the field") { (cards().parent as MultiStateView).takeIf { it.viewState == MultiStateView.VIEW_STATE_EMPTY } }

    /**
     * Returns whether the toolbar's menu handled the item, which tests assert on.
     */
    private fun HomeActivity.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /**
     * The tutorial overlay is found as a decor-view child whose class lies in the spotlight
     * package; the result is null when none is attached.
     */
    private fun HomeActivity.overlay(): View? = (window.decorView as ViewGroup).let { d ->
        (0 until d.childCount).map { d.getChildAt(it) }.firstOrNull { it.javaClass.name.startsWith("com.takusemba.spotlight") }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Collects texts depth-first in child order, so an overlay or sheet yields its labels top to
     * bottom.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Checks v itself first, then returns the first AdapterView found depth-first among its
     * children.
     */
    private fun adapterView(v: View): AdapterView<*>? = v as? AdapterView<*>
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { adapterView(g.getChildAt(it)) } }

    @Test
    fun browseTheFieldAndStarMatchesIntoFavourites() {
        val me = dater("Mia", wants = listOf("MALE"))
        // The three men are born 1992, 1991 and 1990, so their ages fall by one per year in that
        // order.
        val (bob, carl, dan) = listOf("Bob", "Carl", "Dan").mapIndexed { i, n -> dater(n, 1992 - i, has = listOf("MALE")) }
        // This dater is female, so she falls outside the male-only wish and the field holds just
        // the three men.
        dater("Dina")
        val home = home(me)
        fun favourites() = names("Favorites/${me.pid}/list", me.token, "matchProfileId")

        // The first card shows "Bob, age" and "Hi", checked as a pair so one assertion reports
        // both.
        val card = home.card("Bob")
        assertEquals("Bob, ${age(1992)}" to "Hi", text(card, R.id.fieldUserName) to text(card, R.id.fieldUserAbout))
        // Favourites seen first: back on the field, the pager has let that page go.
        home.tab(2)
        home.favourites(0)
        home.tab(0)
        home.card("Bob")
        // A scroll of one card width brings the second card into full view.
        home.cards().smoothScrollBy(home.cards().width, 0)
        home.star("Carl", next = "Dan")
        // The server holds only the second man, who was starred from a scrolled position.
        assertEquals(listOf(carl.pid), favourites())

        // The own profile again: a new field, whose first card is starred.
        home.onBackPressed()
        // Reopening builds a new field that starts from the first man again and leaves out the one
        // already favourited, so starring the first leads straight to the third.
        openOwnProfile(home)
        home.star("Bob", next = "Dan")
        assertEquals(listOf(carl.pid, bob.pid), favourites())
        home.star("Dan", next = null)
        assertTrue(texts(home.endOfField().getView(MultiStateView.VIEW_STATE_EMPTY)!!).contains(home.getString(R.string.label_end_of_field)))
        home.tab(2)
        home.favourites(3)
        // The server lists favourites in the order they were starred.
        assertEquals(listOf(carl.pid, bob.pid, dan.pid), favourites())
    }

    @Test
    fun aStarThatCannotReachTheServerShowsTheFailure() {
        val me = dater("Mia", wants = listOf("MALE"))
        dater("Bob", 1992, has = listOf("MALE"))
        val home = home(me)
        Phones.offline {
            assertTrue(home.card("Bob").findViewById<View>(R.id.fieldStarButton).performClick())
            // The wait targets this exact toast text, so an unrelated toast does not end it.
            settle("the failure") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "An error has occurred, please try again later" } }
        }
        // Once back online, the card is still in place and nothing was stored.
        home.card("Bob")
        assertEquals(0, list("Favorites/${me.pid}/list", me.token).size())
    }

    @Test
    fun fieldAndFavouritesTutorialsShowOnTheFirstVisitAndComplete() {
        val me = dater("Mia", wants = listOf("MALE"))
        dater("Bob", 1992, has = listOf("MALE"))
        dater("Carl", 1985, has = listOf("MALE"))
        val home = home(me, tutorialsSeen = false)
        // Waits for the overlay, checks that each step shows only its title, and clicks to the
        // next step; afterwards the overlay must be gone and its flag stored.
        fun walkThrough(vararg titles: Int, done: GlobalPersistenceKeys) {
            val overlay = settle("the tutorial overlay") { home.overlay() }
            titles.forEach { assertEquals(listOf(home.getString(it)), texts(overlay)); assertTrue(overlay.performClick()) }
            assertNull(home.overlay())
            assertTrue(GlobalSharedPreferences.getBoolean(done.value, false))
        }

        // Straight on to the favourites, before the field's tutorial is due: the field keeps it for the next visit.
        home.card("Bob")
        home.tab(2)
        home.favourites(0)
        walkThrough(R.string.favourites_tutorial_nodata_step1, done = FAVORITES_TUTORIAL_NODATA_COMPLETED)
        // Three seconds with no overlay shows the empty-list tutorial is not followed by another.
        idle(3000)
        assertNull(home.overlay())
        home.tab(0)
        home.card("Bob")
        walkThrough(R.string.field_tutorial_step1, R.string.field_tutorial_step2, R.string.field_tutorial_step3, R.string.field_tutorial_step4,
            done = FIELD_TUTORIAL_COMPLETED)
        // Only the empty-list favourites tutorial has run so far, so the one for a non-empty list
        // is still pending.
        assertFalse(GlobalSharedPreferences.getBoolean(FAVORITES_TUTORIAL_COMPLETED.value, false))
        home.star("Bob", next = "Carl")
        home.tab(2)
        // With one favourite, the non-empty favourites tutorial shows with its two steps.
        home.favourites(1)
        walkThrough(R.string.favourites_tutorial_step1, R.string.favourites_tutorial_step2, done = FAVORITES_TUTORIAL_COMPLETED)

        // Seen once: the field does not show its tutorial again.
        home.tab(0)
        home.card("Carl")
        idle(3000)
        assertNull(home.overlay())
    }

    @Test
    fun removeAFavouriteFromTheList() {
        val me = dater("Mia", wants = listOf("MALE"))
        val bob = dater("Bob", 1992, has = listOf("MALE"))
        val carl = dater("Carl", 1985, has = listOf("MALE"))
        // Both favourites are created on the server before Home opens, so the list loads with two
        // rows.
        favourite(me, bob)
        favourite(me, carl)
        val home = home(me)
        home.tab(2)
        fun remove(): AdapterView<*> {
            assertTrue(home.favourites(2).getChildAt(0).performLongClick())
            // The sheet is the latest dialog's AdapterView, accepted once it shows its single
            // entry.
            val sheet = settle("the sheet") { adapterView(ShadowDialog.getLatestDialog().window!!.decorView)?.takeIf { it.childCount == 1 && it.isShown } }
            // performItemClick with the row's own view and id selects the entry as a tap would.
            sheet.performItemClick(sheet.getChildAt(0), 0, sheet.getItemIdAtPosition(0))
            return sheet
        }

        // Offline first: the failure shows, and both stay.
        Phones.offline {
            remove()
            settle("the failure") { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Failed to connect") } }
        }
        home.favourites(2)
        // The one entry is the remove label; removing the first row leaves only the second
        // favourite on the server.
        assertEquals(listOf(home.getString(R.string.label_remove_favorite)), texts(remove()))
        home.favourites(1)
        assertEquals(listOf(carl.pid), names("Favorites/${me.pid}/list", me.token, "matchProfileId"))
    }

    @Test
    fun favouriteAMatchForFriends() {
        val me = dater("Mia", wants = listOf("MALE"))
        val bob = dater("Bob", 1992, has = listOf("MALE"))
        val fay = dater("Fay", wants = listOf("MALE"))
        val gus = dater("Gus", has = listOf("MALE"), wants = listOf("FEMALE"))
        val hana = dater("Hana")
        // Not a dater and with no saved settings.
        val ivy = dater("Ivy", isDater = false, saved = false)
        listOf(fay, gus, hana, ivy).forEach { befriend(me, it) }
        // This friend has already favourited the match for herself before Home opens.
        favourite(hana, bob)
        val home = home(me)

        // The match's profile from the field card, then its menu.
        assertTrue(home.card("Bob").findViewById<View>(R.id.fieldCardView).performClick())
        settle("Bob's profile") { home.findViewById<TextView>(R.id.textview_dater_name)?.text?.takeIf { it.startsWith("Bob") } }
        assertTrue(home.menu(R.id.action_favorite_for_friend))
        val friends = settle("the friends") { home.findViewById<RecyclerView>(R.id.fbFriendsRecyclerView)?.takeIf { it.childCount == 4 } }
        fun rows() = (0 until friends.childCount).associate { i ->
            friends.getChildAt(i).let { text(it, R.id.favoriteForFriendNameTextView) to text(it, R.id.favoriteForFriendMatchesTextView) }
        }
        // The rows show each friend's standing towards the match: the woman wanting men matches,
        // the man wanting women does not, the existing favourite says so, and the non-dater does
        // not match.
        assertEquals(mapOf("Fay Lee" to "Matches", "Gus Lee" to "Does not match", "Hana Lee" to "Already a favorite", "Ivy Lee" to "Does not match"), rows())

        // At least one friend must be chosen.
        assertFalse(home.menu(R.id.add_favorite_to_friends))
        assertEquals(home.getString(R.string.at_least_one_friend_required, "Bob"), ShadowToast.getTextOfLatestToast())
        assertTrue(friends.getChildAt(0).performClick())
        assertTrue(friends.getChildAt(0).findViewById<CheckBox>(R.id.favoriteForFriendCheckBox).isChecked)
        assertTrue(home.menu(R.id.add_favorite_to_friends))
        settle("Fay's row to update") { rows()["Fay Lee"]?.takeIf { it == "Already a favorite" } }
        // The new entry on the chosen friend's list records the match and the dater who added it.
        val added = list("Favorites/${fay.pid}/list", me.token).single().asJsonObject
        assertEquals(listOf(bob.pid, me.pid), listOf(added["matchProfileId"].asString, added["addedBy"].asString))
    }
}
