/*
 * Checks the Facebook sign-in path from the main login screen under Robolectric, with FakeGraph.me
 * holding the profile JSON the app reads and TestBackend acting as server. Every test calls
 * continueWithFacebook to tap the button and hand the SDK's login activity a successful result,
 * then follows each activity the app starts with nextStarted and open. New users pass through
 * account type, choice and signup screens, and the outcome is confirmed by querying the backend's
 * credentials and login endpoints. An existing Facebook account goes straight to HomeActivity,
 * while an e-mail account with the same address, or a profile without an e-mail, is refused with a
 * toast.
 */
package com.synoria.datemyfriend.ui.login

import android.app.Activity
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.facebook.FacebookActivity
import com.facebook.login.FacebookLoginResult
import com.google.android.material.textfield.TextInputLayout
import com.synoria.datemyfriend.FakeGraph
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.TestBackend.click
import com.synoria.datemyfriend.TestBackend.nextStarted
import com.synoria.datemyfriend.TestBackend.open
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.IS_FACEBOOK_AUTH
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_FULL_NAME
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.signup.AccountTypeActivity
import com.synoria.datemyfriend.ui.signup.ProfilePictureStepFragment
import com.synoria.datemyfriend.ui.signup.SignupActivity
import com.synoria.datemyfriend.ui.signup.YourChoiseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {

    /**
     * Resets the backend and installs FakeGraph before each test; the default profile has id fb42,
     * a full name, an e-mail and a birthday, and some tests replace it.
     */
    @Before
    fun setUp() {
        TestBackend.reset()
        FakeGraph.install()
        FakeGraph.me = """{"id":"fb42","name":"Ann Lee","first_name":"Ann","last_name":"Lee","email":"ann@example.com","birthday":"05/17/1990"}"""
    }

    /** Taps the Facebook button; the SDK starts its login activity, which answers as a user who accepts. */
    private fun continueWithFacebook(): MainLoginActivity {
        // setup drives the activity through create, start and resume, so the button is attached
        // and clickable.
        val main = Robolectric.buildActivity(MainLoginActivity::class.java).setup().get()
        click(main, R.id.fbButton)
        // The tap must start the SDK's FacebookActivity for a result; the class-name check fails
        // the test if any other screen opens.
        val login = TestBackend.nextStartedForResult(main)
        assertEquals(FacebookActivity::class.java.name, login.intent.component?.className)
        // Delivers RESULT_OK with the result FacebookLoginResult.success builds for id fb42, as if
        // the user accepted in the SDK screen.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, FacebookLoginResult.success("fb42"))
        return main
    }

    /**
     * An unknown Facebook user lands on AccountTypeActivity; choosing wingman leads through the
     * choice screen to signup, which opens directly on the picture step.
     */
    @Test
    fun newFacebookUserSignsUpAsWingman() {
        val accountType = open<AccountTypeActivity>(nextStarted(continueWithFacebook()))
        // The Facebook flag is already stored once the login result has been handled, before any
        // signup step.
        assertTrue(GlobalSharedPreferences.getBoolean(IS_FACEBOOK_AUTH.value, false))
        click(accountType, R.id.wingmanButton)
        val choice = open<YourChoiseActivity>(nextStarted(accountType))
        click(choice, R.id.gotItButton)
        val signup = open<SignupActivity>(nextStarted(choice))
        assertTrue(signup.supportFragmentManager.fragments.single() is ProfilePictureStepFragment)
        // The credentials endpoint reports the e-mail as taken and linked to a Facebook id, so the
        // account exists on the server by the time the picture step shows.
        val credentials = TestBackend.call("POST", "Accounts/credentials", mapOf("email" to "ann@example.com")).second!!
        assertTrue(credentials["email"].asBoolean && credentials["hasFbId"].asBoolean)
    }

    /**
     * A dater's signup opens on a form that requires a zip code and an about text before the
     * picture step.
     */
    @Test
    fun newFacebookDaterGivesZipAndAboutBeforeThePicture() {
        val accountType = open<AccountTypeActivity>(nextStarted(continueWithFacebook()))
        click(accountType, R.id.daterButton)
        val choice = open<YourChoiseActivity>(nextStarted(accountType))
        click(choice, R.id.gotItButton)
        val signup = open<SignupActivity>(nextStarted(choice))
        TestBackend.stepper(signup, "Next")
        // Joining both fields' error texts with | checks both messages, in field order, in one
        // assertion; Next with both fields empty sets both.
        assertEquals("You must enter your zip code|You must tell us a bit about you", listOf(R.id.input_layout_zipcode, R.id.input_layout_about)
            .joinToString("|") { signup.findViewById<TextInputLayout>(it).error.toString() })
        TestBackend.type(signup, R.id.zipCodeEditText, "10001")
        TestBackend.type(signup, R.id.aboutYouEditText, "Hi")
        TestBackend.stepper(signup, "Next")
        // The picture step becomes the one visible fragment only after the form passes and the
        // server replies, so it is polled.
        TestBackend.waitFor("the picture step") { signup.supportFragmentManager.fragments.singleOrNull { it.isVisible } as? ProfilePictureStepFragment }
        // Logging in with the password the Facebook signup set for id fb42 proves the account was
        // created; pendingSettings is true because this dater has not saved settings yet.
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to "ann@example.com", "password" to "fb42-PASSWORD_SUFFIX_PLACEHOLDER")).second!!
        assertTrue(login.getAsJsonObject("profile").getAsJsonObject("daterStatus")["pendingSettings"].asBoolean)
    }

    @Test
    fun aOneWordNameSignsUpWithAnEmptyLastName() {
        // Runs once per role, each with its own e-mail so the second signup does not meet the
        // first account; this profile has no name field.
        for ((role, email) in listOf(R.id.wingmanButton to "ann@example.com", R.id.daterButton to "dan@example.com")) {
            FakeGraph.me = """{"id":"fb42","first_name":"Ann","last_name":"Lee","email":"$email","birthday":"05/17/1990"}"""
            val accountType = open<AccountTypeActivity>(nextStarted(continueWithFacebook()))
            // Written after login but before the role is chosen, so signup takes its names from
            // this value and not from first_name and last_name.
            GlobalSharedPreferences.put(USER_FULL_NAME.value, "Cher").commit() // the stored full name is one word
            click(accountType, role)
            val choice = open<YourChoiseActivity>(nextStarted(accountType))
            click(choice, R.id.gotItButton)
            val signup = open<SignupActivity>(nextStarted(choice))
            // Only the dater must fill the form to reach the picture step.
            if (role == R.id.daterButton) {
                TestBackend.type(signup, R.id.zipCodeEditText, "10001")
                TestBackend.type(signup, R.id.aboutYouEditText, "Hi")
                TestBackend.stepper(signup, "Next")
            }
            TestBackend.waitFor("the picture step") { signup.supportFragmentManager.fragments.singleOrNull { it.isVisible } as? ProfilePictureStepFragment }
            val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to email, "password" to "fb42-PASSWORD_SUFFIX_PLACEHOLDER")).second!!
            // The one-word full name becomes the first name and the last name is empty, although
            // the profile sent a separate last_name.
            assertEquals("Cher" to "", login.getAsJsonObject("profile").let { it["firstname"].asString to it["lastname"].asString })
        }
    }

    @Test
    fun facebookAccountLogsInAndGoesHome() {
        // The account already exists with this e-mail and Facebook id, so the login result matches
        // it and HomeActivity starts with no signup step.
        TestBackend.signUp("ann@example.com", password = "fb42-PASSWORD_SUFFIX_PLACEHOLDER", facebookId = "fb42")
        assertEquals(HomeActivity::class.java.name, nextStarted(continueWithFacebook()).component?.className)
        assertTrue(GlobalSharedPreferences.getBoolean(IS_FACEBOOK_AUTH.value, false))
    }

    @Test
    fun emailAccountOrMissingEmailIsRefused() {
        // An account made with e-mail and password owns the address, so the Facebook login for it
        // ends with this toast.
        TestBackend.signUp("ann@example.com")
        continueWithFacebook()
        assertTrue(TestBackend.toast().startsWith("It seems that you already have a Matchmaker account"))

        // A profile without an email field.
        FakeGraph.me = """{"id":"fb7","first_name":"No","last_name":"Mail"}"""
        val main = continueWithFacebook()
        // waitFor returns the toast text only once it equals the required-e-mail message, so an
        // earlier toast cannot satisfy the check.
        assertEquals(main.getString(R.string.email_requiered), TestBackend.waitFor("the e-mail toast") {
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.takeIf { it == main.getString(R.string.email_requiered) }
        })
    }
}
