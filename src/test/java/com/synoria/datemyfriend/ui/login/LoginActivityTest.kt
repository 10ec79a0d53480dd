/*
 * Exercises the e-mail sign-in screen under Robolectric against TestBackend: each test reaches
 * LoginActivity from the main login screen, types into its fields, taps a button and checks the
 * activity started next, the toasts and what was stored in GlobalSharedPreferences. A successful
 * login also signs into FirebaseAuth, and once HomeActivity opens it loads the profile with the
 * new token. Accounts missing a picture or saved settings are sent back into SignupActivity
 * instead of home. The forgot-password button answers each of its three cases with its own toast.
 */
package com.synoria.datemyfriend.ui.login

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.TestBackend.click
import com.synoria.datemyfriend.TestBackend.nextStarted
import com.synoria.datemyfriend.TestBackend.type
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PENDING_SETTINGS
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PROFILE_PICTURE
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.IS_USER_DATER
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_PROFILE
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.signup.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Clears the backend before each test, so tests can sign up the same e-mails again.
     */
    @Before
    fun setUp() = TestBackend.reset()

    /** The sign-in screen, reached from the main login screen. */
    private fun signInScreen(): LoginActivity {
        val main = Robolectric.buildActivity(MainLoginActivity::class.java).setup().get()
        click(main, R.id.signInButton)
        // open turns the intent MainLoginActivity started into the running LoginActivity that
        // callers type into.
        return TestBackend.open(nextStarted(main))
    }

    /**
     * Returns the same sign-in screen after the tap, so a test can retype and retry on it.
     */
    private fun logIn(email: String, password: String) = signInScreen().also {
        type(it, R.id.emailEditText, email)
        type(it, R.id.passwordEditText, password)
        click(it, R.id.loginButton)
    }

    @Test
    fun logInWithEmailGoesHome() {
        // The login below succeeds with secret123, the password accounts made this way by signUp
        // accept.
        val account = TestBackend.signUp("ann@example.com")
        val home = nextStarted(logIn("ann@example.com", "secret123"))
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Firebase sign-in completes asynchronously, so the user is polled; its uid must equal the
        // account's extraUID.
        assertEquals(account["extraUID"].asString, TestBackend.waitFor("Firebase sign-in") { FirebaseAuth.getInstance().currentUser }.uid)
        assertEquals(account["accountProfileId"].asString, GlobalSharedPreferences.getString(ACCOUNT_PROFILE_ID.value, ""))
        // The default true makes this check meaningful: the flag must have been written as false
        // for a wingman.
        assertFalse(GlobalSharedPreferences.getBoolean(IS_USER_DATER.value, true))
        // Home loads the profile from the server with the new token.
        TestBackend.open<HomeActivity>(home)
        // USER_PROFILE stays empty until HomeActivity's profile request returns; containing the
        // e-mail shows it holds this account's profile.
        assertTrue(TestBackend.waitFor("the profile") { GlobalSharedPreferences.getString(USER_PROFILE.value, "").takeIf { it.isNotEmpty() } }
            .contains("ann@example.com"))
    }

    @Test
    fun logInChecksShowTheirMessages() {
        // An empty e-mail with a password filled in still fails the both-fields check.
        val screen = logIn("", "secret123")
        assertEquals("Please enter both you user name and password to proceed", ShadowToast.getTextOfLatestToast())
        type(screen, R.id.emailEditText, "not-an-email")
        click(screen, R.id.loginButton)
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast())

        TestBackend.signUp("ann@example.com")
        type(screen, R.id.emailEditText, "ann@example.com")
        type(screen, R.id.passwordEditText, "wrong-password")
        // Clears earlier toasts so only the toast this click raises can satisfy the assertion.
        ShadowToast.reset()
        click(screen, R.id.loginButton)
        assertEquals(screen.getString(R.string.wrong_credentials), TestBackend.toast())
        // A refused login must leave no Firebase user signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun pendingPictureOrSettingsLeadBackIntoSignup() {
        // picture = false creates the account without a profile picture, so login sends it back
        // into signup.
        TestBackend.signUp("nopic@example.com", picture = false)
        val toPicture = nextStarted(logIn("nopic@example.com", "secret123"))
        assertEquals(SignupActivity::class.java.name, toPicture.component?.className)
        // The default true makes the check fail unless the app stored false.
        assertFalse(GlobalSharedPreferences.getBoolean(HAS_PROFILE_PICTURE.value, true))

        // A dater whose settings were never saved is also sent to signup, with the settings passed
        // along and the dater and pending flags stored.
        TestBackend.signUp("dan@example.com", dater = true, settingsSaved = false)
        val toSettings = nextStarted(logIn("dan@example.com", "secret123"))
        assertEquals(SignupActivity::class.java.name, toSettings.component?.className)
        assertNotNull(toSettings.getParcelableExtra<SettingsModel>("settings"))
        assertTrue(GlobalSharedPreferences.getBoolean(IS_USER_DATER.value, false))
        assertTrue(GlobalSharedPreferences.getBoolean(HAS_PENDING_SETTINGS.value, false))
    }

    @Test
    fun resetPasswordAnswersFoundUnknownAndFacebookAccounts() {
        TestBackend.signUp("ann@example.com")
        TestBackend.signUp("fb@example.com", password = "fb1-PASSWORD_SUFFIX_PLACEHOLDER", facebookId = "fb1")
        val screen = signInScreen()
        // With the e-mail field still empty, the button only prompts for an address.
        click(screen, R.id.forgotPasswordButton)
        assertEquals(screen.getString(R.string.reset_password_email_prompt), ShadowToast.getTextOfLatestToast())
        // Each e-mail is paired with the toast its case must show: a password account, an unknown
        // address and a Facebook account.
        for ((email, message) in listOf(
            "ann@example.com" to R.string.reset_password_success,
            "nobody@example.com" to R.string.reset_password_email_not_found,
            "fb@example.com" to R.string.reset_password_facebook_login
        )) {
            // Cleared on every pass, so a toast from the previous e-mail cannot match.
            ShadowToast.reset()
            type(screen, R.id.emailEditText, email)
            click(screen, R.id.forgotPasswordButton)
            assertEquals(screen.getString(message), TestBackend.toast())
        }
    }
}
