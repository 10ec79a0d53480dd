/*
 * Checks where SplashActivity sends the user after its delay, each test starting from
 * TestBackend.reset. A fresh install goes to login, and nothing starts once the screen is left
 * during the delay. Home is reached only with both a stored token and a signed-in Firebase user.
 * Signup resumes at the picture or the dater settings step when those are pending.
 * routeAfterSplash runs the splash for two seconds of main-looper time and returns the activity it
 * started.
 */
package com.synoria.datemyfriend.ui

import android.os.Looper
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PENDING_SETTINGS
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PROFILE_PICTURE
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.IS_USER_DATER
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.TOKEN
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_EMAIL
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_PASSWORD
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import com.synoria.datemyfriend.ui.signup.DaterSettingsStepFragment
import com.synoria.datemyfriend.ui.signup.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestBackend.reset()

    /**
     * Puts each pair into the shared preferences, then commits so the splash can read them.
     */
    private fun store(vararg values: Pair<String, Any>) {
        values.forEach { (k, v) -> GlobalSharedPreferences.put(k, v) }
        GlobalSharedPreferences.commit()
    }

    /**
     * Two seconds of looper time covers the delay. nextStarted then also waits for io work on real
     * threads, and the splash must be finishing.
     */
    private fun routeAfterSplash(): android.content.Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return TestBackend.nextStarted(splash).also { assertTrue(splash.isFinishing) }
    }

    @Test
    fun freshInstallLeadsToLoginAfterTheDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing has started yet, because the delay has not passed on the main looper.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainLoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingDuringTheDelayStartsNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back is pressed and the activity destroyed before the looper advances. The delayed step
        // therefore runs only after the screen is gone, and it must start nothing.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun storedTokenGoesHomeOnlyWithASignedInFirebaseUser() {
        val account = TestBackend.signUp("ann@example.com")
        store(TOKEN.value to account["token"].asString, HAS_PROFILE_PICTURE.value to true)
        // A token alone, with no Firebase user signed in, still leads to login.
        assertEquals(MainLoginActivity::class.java.name, routeAfterSplash().component?.className)

        FirebaseAuth.getInstance().signInWithCustomToken(account["extraToken"].asString)
        assertEquals(HomeActivity::class.java.name, routeAfterSplash().component?.className)
    }

    @Test
    fun pendingPictureOrSettingsResumeSignup() {
        // Without a profile picture, signup resumes with no settings extra.
        store(HAS_PROFILE_PICTURE.value to false)
        val toPicture = routeAfterSplash()
        assertEquals(SignupActivity::class.java.name, toPicture.component?.className)
        assertNull(toPicture.getParcelableExtra<SettingsModel>("settings"))

        // A dater whose settings are pending: the splash loads them from the server and signup resumes at them.
        // The stored token is stale: the server answers 401 and ApiAuthenticator logs in again with the stored credentials.
        val account = TestBackend.signUp("dan@example.com", dater = true, settingsSaved = false)
        store(
            HAS_PROFILE_PICTURE.value to true, HAS_PENDING_SETTINGS.value to true, IS_USER_DATER.value to true,
            TOKEN.value to "stale", USER_EMAIL.value to "dan@example.com", USER_PASSWORD.value to "secret123",
            ACCOUNT_PROFILE_ID.value to account["accountProfileId"].asString
        )
        val toSettings = routeAfterSplash()
        // The stored token changed, so the login with the stored credentials replaced it.
        assertNotEquals("stale", GlobalSharedPreferences.getString(TOKEN.value, ""))
        assertEquals(SignupActivity::class.java.name, toSettings.component?.className)
        // The settings extra carries the dater settings loaded from the server, whose first gender
        // is MALE.
        assertEquals("MALE", toSettings.getParcelableExtra<SettingsModel>("settings")!!.daterSettings.gender[0].name)
        val signup = TestBackend.open<SignupActivity>(toSettings)
        // Opening the intent shows the dater settings step as the only visible fragment.
        assertTrue(signup.supportFragmentManager.fragments.single { it.isVisible } is DaterSettingsStepFragment)
    }
}
