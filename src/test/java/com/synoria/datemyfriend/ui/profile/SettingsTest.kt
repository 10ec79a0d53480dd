/*
 * Runs the Home screen's settings tab end to end under Robolectric against a replacement REST
 * backend. It checks that edits, validation messages, dater and wingman switches, notification
 * switches, password changes, log-out, account deletion and help rows reach the server and local
 * preferences. Each test starts from TestBackend.reset(), creates an account through the REST API,
 * logs in through the real login screen, selects the settings tab and waits for its preference
 * fragment. Helpers click rows, answer dialogs and press the toolbar save item, then poll with
 * TestBackend.waitFor until a toast, a started activity or a server change appears. Server state
 * in Db is read inside synchronized(Db) blocks.
 */
package com.synoria.datemyfriend.ui.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonObject
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.ui.SplashActivity
import com.synoria.datemyfriend.ui.help.HelpActivity
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import com.synoria.datemyfriend.ui.login.LoginActivity
import com.synoria.datemyfriend.ui.login.MainLoginActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import restbackend.Db
import restbackend.Profile
import restbackend.ReplacementBackend
import androidx.appcompat.app.AlertDialog as CompatDialog

/** The settings tab (Home's third tab) end to end against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Runs before every test, so each test begins from the backend's reset state rather than from
     * accounts or tokens left by an earlier test.
     */
    @Before
    fun setUp() = TestBackend.reset()

    // region helpers

    private val traits = listOf("Adventurous", "Ambitious", "Caring", "Creative", "Funny", "Honest")
    /**
     * There are six entries in each list. dater() selects the first five, which meets the minimum
     * of five named in the validation message, and the edit test adds the sixth through the
     * dialog.
     */
    private val interests = listOf("Cooking", "Dancing", "Hiking", "Movies", "Music", "Photography")

    /** A dater whose saved settings pass every check: personal info, five traits and activities, match choices. */
    private fun dater(email: String = "ann@example.com"): JsonObject {
        // settingsSaved = false leaves the new account without saved dater settings, so
        // saveSettings below writes a complete set through the dater-settings endpoint.
        val account = TestBackend.signUp(email, dater = true, settingsSaved = false)
        saveSettings(account, "Female", "Asian", "Agnostic", traits.take(5), interests.take(5))
        return account
    }

    /**
     * Fetches the server's settings document and rewrites the selected flag of every option under
     * each group and key, so that exactly the named values are selected. It then posts the whole
     * document back and fails unless the answer is 200. For example, pick("DATER", "GENDER",
     * listOf("Female")) marks Female true and every other gender false. The MATCH side is fixed,
     * so callers only vary the dater side.
     */
    private fun saveSettings(account: JsonObject, gender: String, race: String, religion: String, traits: List<String>, interests: List<String>) {
        val token = account["token"].asString
        val pid = account["accountProfileId"].asString
        // The call returns a (status, body) pair; the body must be non-null or the test stops here
        // with a NullPointerException.
        val s = TestBackend.call("GET", "AccountProfiles/$pid/dater-settings", token = token).second!!
        // Options are matched by setting_value. A name that matches no option selects nothing and
        // raises no error, so a misspelled value leaves that key with nothing selected.
        fun pick(group: String, key: String, values: List<String>) = s.getAsJsonObject(group).getAsJsonArray(key)
            .forEach { it.asJsonObject.addProperty("selected", it.asJsonObject["setting_value"].asString in values) }
        pick("DATER", "GENDER", listOf(gender)); pick("DATER", "RACE", listOf(race)); pick("DATER", "RELIGION", listOf(religion))
        pick("DATER", "TRAITS", traits); pick("DATER", "INTERESTS", interests)
        // Match choices are the same for every caller: one gender, one race and one religion. This
        // is enough to pass the match-gender check.
        pick("MATCH", "GENDER", listOf("Male")); pick("MATCH", "RACE", listOf("Asian")); pick("MATCH", "RELIGION", listOf("Agnostic"))
        assertEquals(200, TestBackend.call("POST", "AccountProfiles/$pid/dater-settings", s, token).first)
    }

    /**
     * Looks up the server-side profile by the accountProfileId returned at sign-up. The !! fails
     * the test once the profile is gone, so the deletion test checks Db.profiles directly instead.
     */
    private fun profile(account: JsonObject): Profile = synchronized(Db) { Db.profiles[account["accountProfileId"].asLong]!! }

    /**
     * Returns the names of the options selected on the server for one group and key, as a set so
     * comparisons ignore order. profile() takes the Db lock again inside this block, which works
     * because JVM monitors are reentrant.
     */
    private fun selected(account: JsonObject, group: String, key: String) =
        synchronized(Db) { Db.selected(profile(account).settings, group, key).map { it["setting_value"].asString }.toSet() }

    /** Logs in through the login screen and opens the Home screen it starts. */
    private fun logIn(email: String, password: String = "secret123"): HomeActivity {
        // setup() runs create, start and resume, so the login views exist before text is typed
        // into them.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestBackend.type(login, R.id.emailEditText, email)
        TestBackend.type(login, R.id.passwordEditText, password)
        TestBackend.click(login, R.id.loginButton)
        // The intent the login screen started is captured here, but Home is opened only after
        // Firebase reports a signed-in user.
        val home = TestBackend.nextStarted(login)
        TestBackend.waitFor("Firebase sign-in") { FirebaseAuth.getInstance().currentUser }
        return TestBackend.open(home)
    }

    /** Selects the settings tab and waits until its screen is built from the server (or the cache). */
    private fun settings(home: HomeActivity): EditProfileFragment {
        // Setting selectedItemId runs the bottom navigation's selection listener, the same as a
        // user tapping the tab.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation_home).selectedItemId = R.id.action_settings
        // The appearance of the name row is taken as the sign that the child preference fragment
        // has been built. Polling continues until then and fails with the given label if it never
        // happens.
        return TestBackend.waitFor("the settings screen") {
            (home.getVisibleFragment() as? EditProfileContainerFragment)?.childFragment?.takeIf { it.findPreference<Preference>("name") != null }
        }
    }

    /**
     * Fails with the missing key named instead of returning null. Tests that expect a row to be
     * hidden call findPreference directly.
     */
    private fun <T : Preference> EditProfileBaseFragment.pref(key: String): T =
        findPreference<T>(key) ?: throw AssertionError("no preference $key")

    /** Clicks a row; dialog rows open their dialog, which [answer] operates before it is confirmed. */
    private fun EditProfileBaseFragment.tap(key: String, answer: (CompatDialog) -> Unit = {}) {
        val preference = pref<Preference>(key)
        // Plain rows and switches act on this click alone and the helper returns at once. Only
        // dialog preferences go through the dialog steps below.
        preference.performClick()
        if (preference is DialogPreference) {
            // Takes the newest dialog only while it is showing, so a dialog left over from an
            // earlier tap that has since closed is not reused.
            val dialog = TestBackend.waitFor("the $key dialog") { (ShadowDialog.getLatestDialog() as? CompatDialog)?.takeIf { it.isShowing } }
            answer(dialog)
            // The positive button is clicked only if answer left the dialog open. The ?. also
            // skips dialogs that have no positive button.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.takeIf { dialog.isShowing }?.performClick()
            // Waits for the dialog to close so the preference has stored its new value before the
            // next tap or save reads it.
            TestBackend.waitFor("the $key dialog to close") { true.takeIf { !dialog.isShowing } }
        }
    }

    /**
     * Preference edit dialogs hold their text field at android.R.id.edit. The text is replaced
     * before tap confirms the dialog, so an empty string clears the field.
     */
    private fun EditProfileBaseFragment.type(key: String, text: String) = tap(key) { it.findViewById<EditText>(android.R.id.edit)!!.setText(text) }

    /** Clicks the list entries named [values] in a list or multi-select dialog. */
    private fun EditProfileBaseFragment.choose(key: String, vararg values: String) = tap(key) { dialog ->
        val entries = (pref<Preference>(key) as? ListPreference)?.entries ?: pref<MultiSelectListPreference>(key).entries
        // Each value is clicked at its index in the entries list, and the value must be present
        // because indexOfFirst gives -1 otherwise. In a multi-select, clicking a value that is
        // already selected unselects it. Clicking "Honest" after dater() adds it to the five
        // traits, giving all six.
        values.forEach { v -> dialog.listView.performItemClick(null, entries.indexOfFirst { it == v }, 0) }
    }

    /** The toolbar's save item, clicked as a user would. */
    private fun clickSave(home: HomeActivity) {
        // Idles the main looper for 100 ms first so the options menu has been placed in the
        // toolbar before it is searched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // A depth-first search returns the first ActionMenuItemView in the toolbar's view tree, so
        // this relies on save being the first action item found.
        fun find(v: View): View? = if (v is ActionMenuItemView) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // check() fails the test if performClick returns false, that is, if no click listener took
        // the click.
        check(find(home.findViewById(R.id.toolbar))!!.performClick())
    }

    private fun answerAlert(button: Int) {
        // Uses the newest showing platform AlertDialog tracked by ShadowAlertDialog. This is
        // separate from the AppCompat dialogs that tap() handles.
        val dialog = TestBackend.waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        dialog.getButton(button).performClick()
        // Runs queued main-thread work so the button's effects, such as a switch change or a
        // started request, have begun before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Polls because toasts often follow a network answer. ShadowToast keeps every toast since its
     * last reset, so tests call ShadowToast.reset() before expecting the same text a second time.
     */
    private fun toastShown(text: String) = TestBackend.waitFor("the toast \"$text\"") { true.takeIf { ShadowToast.showedToast(text) } }

    /**
     * Pops started intents until one targets cls. Intents for other classes taken along the way
     * are consumed and not seen again.
     */
    private fun started(activity: Activity, cls: Class<*>): Intent =
        TestBackend.waitFor("${cls.simpleName} started") { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == cls.name } }

    /** Makes every request fail (401): tokens dropped and the stored password no longer logs in. */
    private fun serverRefuses(account: JsonObject) = synchronized(Db) { Db.tokens.clear(); profile(account).account.password = "changed-elsewhere" }

    /**
     * A missing key reads as false, so a cleared flag and a flag that was never set cannot be told
     * apart here.
     */
    private fun global(key: String) = GlobalSharedPreferences.getBoolean(key, false)

    // endregion

    @Test
    fun daterEditsProfileAndSettingsWhichAreSavedAndReadBack() {
        val account = dater()
        val screen = settings(logIn("ann@example.com"))
        // The screen must first show what the server holds: the stored full name and the five
        // traits saved by dater().
        assertEquals("Ann Lee", screen.pref<EditTextPreference>("name").text)
        assertEquals(traits.take(5).toSet(), screen.pref<MultiSelectListPreference>("myTraits").values)

        screen.type("name", "Bea Moss")
        screen.type("zipcode", "94110")
        // Honest is the sixth trait, so the server is expected to hold all six traits afterwards.
        // Photography does the same for interests on the next line.
        screen.choose("myTraits", "Honest")
        screen.choose("myActivitiesAndInterests", "Photography")
        // newFavorite is a notification switch that starts on. Tapping it turns it off, which is
        // why NEW_FAVORITE is expected as the only disabled type below.
        screen.tap("newFavorite")
        // With no gender or religion stored on the device, the server's own choices are sent back.
        screen.preferenceManager.sharedPreferences.edit().remove("gender").remove("religion").commit()
        clickSave(screen.requireActivity() as HomeActivity)
        toastShown("Profile updated")

        // The typed full name is expected to be split at the space: the wait ends when the first
        // word is the first name, and the next line checks the last name.
        TestBackend.waitFor("the profile update") { profile(account).takeIf { it.firstname == "Bea" } }
        assertEquals("Moss" to "94110", profile(account).run { lastname to zipcode })
        assertEquals(traits.toSet(), selected(account, "DATER", "TRAITS"))
        assertEquals(interests.toSet(), selected(account, "DATER", "INTERESTS"))
        assertEquals(setOf("Female"), selected(account, "DATER", "GENDER"))
        assertEquals(setOf("Agnostic"), selected(account, "DATER", "RELIGION"))
        // Reads the notification list saved with the profile and keeps only the entries whose
        // disabled flag is true.
        val disabled = synchronized(Db) { profile(account).notifications!!.filter { it.asJsonObject["disabled"].asBoolean } }
        assertEquals(listOf("NEW_FAVORITE"), disabled.map { it.asJsonObject["type"].asString })

        // Another device changes the traits: the screen reads them back from the server, not from what it stored.
        saveSettings(account, "Female", "Asian", "Agnostic", traits.drop(1), interests)
        // A new HomeActivity builds the tab from a fresh load, so the traits below come from the
        // server copy written by saveSettings.
        val again = settings(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        assertEquals(traits.drop(1).toSet(), again.pref<MultiSelectListPreference>("myTraits").values)
        assertEquals(interests.toSet(), again.pref<MultiSelectListPreference>("myActivitiesAndInterests").values)
        assertEquals("Bea Moss", again.pref<EditTextPreference>("name").text)
    }

    @Test
    fun saveShowsEveryFailedCheckAndSendsNothing() {
        val account = dater()
        // A birthdate 17 years back makes the age check fail alongside the blank name and the
        // email that has no dot after the at sign.
        synchronized(Db) { profile(account).birthdate = java.time.LocalDate.now().minusYears(17) }
        val screen = settings(logIn("ann@example.com"))
        screen.type("name", "")
        screen.type("email", "ann@example")
        clickSave(screen.requireActivity() as HomeActivity)
        // Every failed check appears in one toast, each line starting with a dash and ending with
        // a newline, in this order.
        assertEquals(
            "-You must enter your first and last name\n-You must enter a valid email address\n-You must be 18 years or older\n",
            TestBackend.toast()
        )
        // Notifications are still null and the first name is unchanged, which shows that the
        // failed check sent nothing to the server.
        assertNull(synchronized(Db) { profile(account).notifications })
        assertEquals("Ann", profile(account).firstname)
    }

    @Test
    fun cachedProfileAndSettingsShowWhenTheServerIsUnreachable() {
        dater()
        val home = logIn("ann@example.com")
        // This first successful load is what the offline screen later shows, since the new
        // HomeActivity below cannot reach the server.
        settings(home)
        // The port is read from the origin so that finally can restart the backend on the same
        // port, even when an assertion fails.
        val port = ReplacementBackend.origin.substringAfterLast(':').toInt()
        ReplacementBackend.stop()
        try {
            val offline = settings(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
            toastShown("Your settings could not be loaded.")
            assertEquals("Ann Lee", offline.pref<EditTextPreference>("name").text)
            assertEquals(traits.take(5).toSet(), offline.pref<MultiSelectListPreference>("myTraits").values)
        } finally {
            ReplacementBackend.start(port)
        }
    }

    @Test
    fun personalInfoIsSavedToTheServer() {
        val account = dater()
        val home = logIn("ann@example.com")
        // The daterSettings row replaces the settings container with the personal-info container.
        // The wait below ends when that container's fragment has a religion row.
        settings(home).tap("daterSettings")
        val info = TestBackend.waitFor("the personal info screen") {
            (home.getVisibleFragment() as? EditPersonalInfoContainerFragment)?.childFragment?.takeIf { it.findPreference<Preference>("religion") != null }
        }
        info.choose("gender", "Male")
        info.choose("race", "White")
        info.choose("religion", "Jewish")
        // Only the new choice is marked, not the one it replaced.
        assertEquals(listOf("Male"), info.settingsModel!!.daterSettings.gender.filter { it.selected == true }.map { it.settingValue })
        clickSave(home)
        // Religion was the last choice made, so the test waits for it on the server and then
        // checks the earlier choices.
        TestBackend.waitFor("the personal info on the server") { true.takeIf { selected(account, "DATER", "RELIGION") == setOf("Jewish") } }
        assertEquals(setOf("Male"), selected(account, "DATER", "GENDER"))
        assertEquals(setOf("White"), selected(account, "DATER", "RACE"))
        // Traits are not shown on the personal-info screen, and saving it must leave the five
        // saved traits as they were.
        assertEquals(traits.take(5).toSet(), selected(account, "DATER", "TRAITS"))
        // After saving, the app is expected to return to the settings container.
        TestBackend.waitFor("back on the settings screen") { home.getVisibleFragment() as? EditProfileContainerFragment }
    }

    @Test
    fun noNotificationsSwitchSavesAllNineTypesAtOnce() {
        val account = dater()
        val screen = settings(logIn("ann@example.com"))
        // Returns one disabled flag per saved notification type, or null if no notifications have
        // been saved yet.
        fun disabledOnServer() = synchronized(Db) { profile(account).notifications?.map { it.asJsonObject["disabled"].asBoolean } }

        screen.tap("notificationsDisabled")
        // The single switch must write all nine types as disabled. List(9) { true } checks both
        // the count and every value.
        TestBackend.waitFor("all types disabled") { true.takeIf { disabledOnServer() == List(9) { true } } }
        // With notifications off, the rows for each notification type are removed from the screen.
        assertNull(screen.findPreference<Preference>("friendRequest"))

        screen.tap("notificationsDisabled")
        TestBackend.waitFor("all types enabled") { true.takeIf { disabledOnServer() == List(9) { false } } }
        // Turning the switch back on re-adds the rows, and a per-type switch shows as on.
        assertTrue(screen.pref<SwitchPreferenceCompat>("dealReminders").isChecked)
    }

    @Test
    fun daterSwitchesToWingmanAndBackWithARestart() {
        val account = dater()
        val screen = settings(logIn("ann@example.com"))
        screen.tap("isDater")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        // Switching the role restarts the app through ProcessPhoenix. Its extra carries a single
        // intent to relaunch, which must target the splash screen.
        val restart = started(screen.requireActivity(), com.jakewharton.processphoenix.ProcessPhoenix::class.java)
        val next = restart.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        assertEquals(SplashActivity::class.java.name, next.component?.className)
        assertFalse(profile(account).isActiveDater)
        assertFalse(global(GlobalPersistenceKeys.IS_USER_DATER.value))

        // After the restart the tab shows the wingman screen; switching back shows the dater rows, saved with the status.
        val wingman = settings(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        // The wingman screen has no trait row, and its isDater switch is off.
        assertNull(wingman.findPreference<Preference>("myTraits"))
        assertFalse(wingman.pref<SwitchPreferenceCompat>("isDater").isChecked)
        wingman.tap("isDater")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        // Switching back restores the dater rows, filled from the traits already saved, before any
        // save is made.
        assertEquals(traits.take(5).toSet(), wingman.pref<MultiSelectListPreference>("myTraits").values)
        clickSave(wingman.requireActivity() as HomeActivity)
        // Saving the switch to dater restarts the app once more, and only then are the server
        // status and the global flag dater again.
        started(wingman.requireActivity(), com.jakewharton.processphoenix.ProcessPhoenix::class.java)
        assertTrue(profile(account).isActiveDater)
        assertTrue(global(GlobalPersistenceKeys.IS_USER_DATER.value))
    }

    @Test
    fun switchingToDaterNeedsTheDaterFields() {
        // A plain sign-up with no dater settings, so every dater check fails when switching.
        val account = TestBackend.signUp("wes@example.com")
        val screen = settings(logIn("wes@example.com"))
        screen.tap("isDater")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        clickSave(screen.requireActivity() as HomeActivity)
        // Only these four lines must appear, in any order, so the test uses contains rather than
        // comparing the whole message.
        val message = TestBackend.toast()
        listOf("-You must complete your personal info", "-You must select match gender", "-Please, select a minimum of 5 Traits",
            "-Please, select a minimum of 5 Activities And Interests").forEach { assertTrue(message, message.contains(it)) }
        // daterStatus stays null, meaning no dater status was created on the server.
        assertNull(profile(account).daterStatus)
    }

    @Test
    fun aRefusedSwitchShowsAnErrorWithoutRestarting() {
        val account = dater()
        val screen = settings(logIn("ann@example.com"))
        serverRefuses(account)
        screen.tap("isDater")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        toastShown("Something went wrong. Please try again.")
        // The refused request changed nothing on the server, so the dater is still active there.
        assertTrue(profile(account).isActiveDater)
        // Locally a wingman now, with an active status on the server: switching back only re-enables it, and that fails too.
        ShadowToast.reset()
        screen.tap("isDater")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        toastShown("Something went wrong. Please try again.")
        // Neither refused switch restarted the app.
        assertNull(shadowOf(screen.requireActivity()).nextStartedActivity)
        // The status save handlers report a refusal the same way.
        listOf(DaterEnabledSaveHandler(screen), DaterDisabledSaveHandler(screen)).forEach { handler ->
            ShadowToast.reset()
            // Each handler is invoked directly with a null first argument and false. Both must
            // show the same generic error toast as the refused switch above.
            handler(null, false)
            toastShown("Something went wrong. Please try again.")
        }
    }

    @Test
    fun aFailedSaveShowsAnErrorAndALaterSaveLeavesTheDaterADater() {
        val account = dater()
        val screen = settings(logIn("ann@example.com"))
        serverRefuses(account)
        clickSave(screen.requireActivity() as HomeActivity)
        toastShown("Something went wrong. Please try again.")
        // The success toast must not appear alongside the error.
        assertFalse(ShadowToast.showedToast("Profile updated"))

        // Once a save has failed (the log-out's save marks it so), a dater's save sends nothing.
        synchronized(Db) { profile(account).account.password = "secret123" }
        // The password is restored first, so any request that was sent would succeed, and a status
        // left unchanged then shows that nothing was sent.
        screen.preferencesSaveError = true
        clickSave(screen.requireActivity() as HomeActivity)
        // There is no event to wait for. About two seconds of sleeps and main-looper idles give
        // any request time to arrive before the checks.
        repeat(20) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idle() }
        assertTrue(profile(account).isActiveDater)
        assertNull(shadowOf(screen.requireActivity()).nextStartedActivity)
    }

    @Test
    fun changePasswordRejectsAWrongOldPasswordThenLogsOut() {
        val account = TestBackend.signUp("wes@example.com")
        val home = logIn("wes@example.com")
        // The session token is saved before the change so the last check can confirm the server
        // revoked it.
        val token = GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, "")
        settings(home).tap("changePassword")
        val intent = TestBackend.nextStarted(home)
        // The password screen receives the account id as its accountId extra.
        assertEquals(account["id"].asString, intent.getStringExtra("accountId"))
        val screen = TestBackend.open<ChangePasswordActivity>(intent)
        val button = screen.findViewById<Button>(R.id.change_password_button)
        fun fill(old: String, new: String, repeat: String = new) {
            TestBackend.type(screen, R.id.old_password, old)
            TestBackend.type(screen, R.id.new_password, new)
            TestBackend.type(screen, R.id.repeat_new_password, repeat)
            Thread.sleep(1300) // each field settles after 1 s
        }
        fun error(id: Int) = screen.findViewById<TextInputLayout>(id).error?.toString()

        fill("wrong-password", "brandnew1")
        TestBackend.waitFor("the button enabled") { true.takeIf { button.isEnabled } }
        button.performClick()
        toastShown("The current password is wrong.")
        // A wrong current password shows up both as a toast and as the error on the old-password
        // field.
        assertEquals("The current password is wrong.", error(R.id.input_layout_oldpassword))

        fill("secret123", "brandnew2")
        // Waits until the old-password error has cleared, so the earlier wrong attempt no longer
        // blocks the button.
        TestBackend.waitFor("the button enabled") { true.takeIf { button.isEnabled && error(R.id.input_layout_oldpassword) == null } }
        // Retyped and sent before the fields settle: the passwords shown are the ones sent.
        TestBackend.type(screen, R.id.new_password, "brandnew3")
        TestBackend.type(screen, R.id.repeat_new_password, "brandnew3")
        button.performClick()
        val login = started(screen, MainLoginActivity::class.java)
        toastShown("Password changed")
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen is left
        // behind it.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logging in with brandnew3, the retyped value, proves the fields' current text was sent
        // rather than the settled value.
        assertEquals(200, TestBackend.call("POST", "Accounts/login", mapOf("email" to "wes@example.com", "password" to "brandnew3")).first)
        // The token held before the change is no longer accepted after the forced log-out.
        assertFalse(synchronized(Db) { token in Db.tokens })
    }

    @Test
    fun changePasswordChecksLengthRepeatAndDifference() {
        TestBackend.signUp("wes@example.com")
        // The screen is opened directly with an accountId extra, skipping login. No request is
        // made until the button is clicked.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChangePasswordActivity::class.java).putExtra("accountId", "1")
        val screen = TestBackend.open<ChangePasswordActivity>(intent)
        val button = screen.findViewById<Button>(R.id.change_password_button)
        // enabled defaults to true only when no error is expected. The old-password case passes
        // true because an error on that field still leaves the button enabled.
        fun check(old: String, new: String, repeat: String, id: Int, message: String?, enabled: Boolean = message == null) {
            TestBackend.type(screen, R.id.old_password, old)
            TestBackend.type(screen, R.id.new_password, new)
            TestBackend.type(screen, R.id.repeat_new_password, repeat)
            Thread.sleep(1300) // each field settles after 1 s
            TestBackend.waitFor("\"$message\"") { true.takeIf { screen.findViewById<TextInputLayout>(id).error?.toString() == message } }
            assertEquals(enabled, button.isEnabled)
        }
        // "short" has five characters, under the seven required, so the new-password field shows
        // the length error.
        check("secret1", "short", "short", R.id.input_layout_newpassword, "The password needs at least 7 characters.")
        // "secret" has six characters, so the length error moves to the old-password field.
        check("secret", "secret12", "secret12", R.id.input_layout_oldpassword, "The password needs at least 7 characters.", true)
        // The repeat differs from the new password by one character, so the mismatch error goes on
        // the repeat field.
        check("secret1", "secret12", "secret13", R.id.input_layout_repeat_newpassword, "The passwords do not match.")
        // The old and new passwords are equal, so the difference rule puts its error on the
        // new-password field.
        check("secret12", "secret12", "secret12", R.id.input_layout_newpassword, "The new password must differ from the current one.")
        // Valid input clears the new-password error and enables the button.
        check("secret1", "secret12", "secret12", R.id.input_layout_newpassword, null)

        // No connection: the failure is shown.
        val port = ReplacementBackend.origin.substringAfterLast(':').toInt()
        ReplacementBackend.stop()
        try {
            // The click happens with the backend stopped, so the request fails and its failure
            // message is shown.
            button.performClick()
            toastShown("The password could not be changed.")
        } finally {
            ReplacementBackend.start(port)
        }
    }

    @Test
    fun leavingTheSettingsOrThePasswordScreenWhileBusyCrashesNothing() {
        val account = dater()
        logIn("ann@example.com")
        // Collected from here: an earlier test's screens may still get their answers while this one logs in.
        assertEquals(emptyList<Throwable>(), TestBackend.crashes {
            // Left while the settings load.
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
            home.get().findViewById<BottomNavigationView>(R.id.bottom_navigation_home).selectedItemId = R.id.action_settings
            // The wait ends as soon as the child fragment is added, not when it has loaded, so the
            // activity is destroyed while loading may still be in progress.
            TestBackend.waitFor("the settings screen") { (home.get().getVisibleFragment() as? EditProfileContainerFragment)?.childFragment?.takeIf { it.isAdded } }
            home.pause().stop().destroy()

            // Left while the fields settle, then while the change is sent.
            val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChangePasswordActivity::class.java).putExtra("accountId", account["id"].asString)
            // In the first round the screen is left while the fields settle. In the second it is
            // left after the change has been sent.
            for (send in listOf(false, true)) {
                val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, intent).setup()
                TestBackend.type(screen.get(), R.id.old_password, "secret123")
                TestBackend.type(screen.get(), R.id.new_password, "brandnew1")
                TestBackend.type(screen.get(), R.id.repeat_new_password, "brandnew1")
                if (send) {
                    val button = screen.get().findViewById<Button>(R.id.change_password_button)
                    Thread.sleep(1300)
                    TestBackend.waitFor("the button enabled") { true.takeIf { button.isEnabled } }
                    button.performClick()
                }
                screen.pause().stop().destroy()
                // Sleeping past the one-second settle delay and idling lets any delayed callback
                // or server answer reach the destroyed screen inside crashes { }.
                Thread.sleep(1300)
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
        })
    }

    @Test
    fun logOutSavesThenClearsEverythingButTheOnboardingAndTutorialFlags() {
        val account = dater()
        val home = logIn("ann@example.com")
        // The device list is copied before log-out so the final check can confirm it was non-empty
        // before the server emptied it.
        val device = synchronized(Db) { profile(account).account.devices.toSet() }
        val token = GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, "")
        // These four flags are set to true and must survive log-out, while other global values are
        // cleared.
        listOf(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value,
            GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value)
            .forEach { GlobalSharedPreferences.put(it, true) }
        GlobalSharedPreferences.commit()
        val screen = settings(home)
        // The zipcode is edited but not saved. Log-out itself is expected to save it, which is
        // checked on the server below.
        screen.type("zipcode", "73301")
        screen.tap("logout")

        val login = started(home, MainLoginActivity::class.java)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("73301", profile(account).zipcode)
        // Log-out revokes the token and removes the account's registered devices on the server.
        assertTrue(synchronized(Db) { token !in Db.tokens && profile(account).account.devices.isEmpty() && device.isNotEmpty() })
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, ""))
        assertFalse(global(GlobalPersistenceKeys.IS_USER_DATER.value))
        assertTrue(global(ShowcaseKeys.HAS_BEEN_ONBOARDING.value) && global(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value))
        assertTrue(global(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value) && global(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value))
        // The locally stored settings are cleared as well, so the edited zipcode is gone from the
        // preference store.
        assertNull(screen.preferenceManager.sharedPreferences.all["zipcode"])
    }

    @Test
    fun logOutStillOpensTheLoginWhenHomeIsClosedBeforeTheAnswer() {
        HomeTestSupport.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settings(home.get()).tap("logout")
        // Home is destroyed right after the tap, before the log-out answer arrives, yet the login
        // screen must still be started.
        home.pause().stop().destroy()
        val login = started(home.get(), MainLoginActivity::class.java)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, ""))
    }

    @Test
    fun deleteAccountFailsWithAMessageThenRemovesTheAccount() {
        val account = dater()
        val home = logIn("ann@example.com")
        val screen = settings(home)
        val uid = profile(account).uid
        val token = GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, "")

        // Removing the token and blanking the saved password means the deletion request cannot be
        // authorized in any way, so it fails.
        synchronized(Db) { Db.tokens.remove(token) }
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_PASSWORD.value, "").commit()
        screen.tap("delete")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        toastShown("The account could not be deleted.")
        // After the failure the profile still exists on the server.
        assertTrue(synchronized(Db) { account["accountProfileId"].asLong in Db.profiles })

        // Restoring the token mapped to the account id lets the second attempt succeed.
        synchronized(Db) { Db.tokens[token] = account["id"].asLong }
        screen.tap("delete")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        started(home, MainLoginActivity::class.java)
        toastShown("Account deleted successfully")
        // Both the profile and the account are removed, and the Firebase user record at users/uid
        // is gone as well.
        assertTrue(synchronized(Db) { Db.profiles.isEmpty() && Db.accounts.isEmpty() })
        assertNull(FirebaseDatabase.valueAt("users/$uid"))
        // Logging in with the old credentials now returns 401.
        assertEquals(401, TestBackend.call("POST", "Accounts/login", mapOf("email" to "ann@example.com", "password" to "secret123")).first)
        assertEquals("", GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, ""))
        // As with log-out, the onboarding flag survives while the token is cleared.
        assertTrue(global(ShowcaseKeys.HAS_BEEN_ONBOARDING.value))
    }

    @Test
    fun helpRowsOpenTheirPageWithItsTitle() {
        TestBackend.signUp("wes@example.com")
        val home = logIn("wes@example.com")
        val screen = settings(home)
        mapOf(
            "aboutUs" to ("About us" to "http://www.help.example/about.html"),
            "faqsPreference" to ("FAQs" to "http://www.help.example/faqs.html"),
            "terms" to ("Terms and conditions" to "http://www.help.example/conditions.html"),
            "privacy" to ("Privacy policy" to "http://www.help.example/privacy.html")
        ).forEach { (key, page) ->
            screen.tap(key)
            // Each row starts HelpActivity. The started intent is opened as a real activity so its
            // title and WebView can be checked.
            val help = TestBackend.open<HelpActivity>(started(home, HelpActivity::class.java))
            assertEquals(page.first, help.findViewById<TextView>(R.id.textview_toolbar_title).text.toString())
            // The shadow WebView records the last URL loaded, which must be that row's page.
            assertEquals(page.second, shadowOf(help.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun showTutorialAgainResetsTheFiveTutorialFlags() {
        TestBackend.signUp("wes@example.com")
        val home = logIn("wes@example.com")
        val flags = listOf(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED, GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED,
            GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED, GlobalPersistenceKeys.PROFILE_TUTORIAL_COMPLETED,
            GlobalPersistenceKeys.FAVORITES_TUTORIAL_NODATA_COMPLETED).map { it.value }
        flags.forEach { GlobalSharedPreferences.put(it, true) }
        GlobalSharedPreferences.commit()
        val screen = settings(home)
        screen.tap("showTutorial")
        // Answering no leaves all five flags set.
        answerAlert(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(flags.all { global(it) })
        screen.tap("showTutorial")
        // Answering yes clears all five tutorial flags.
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(flags.none { global(it) })
    }
}
