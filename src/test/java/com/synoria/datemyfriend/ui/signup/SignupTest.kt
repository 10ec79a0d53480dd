/*
 * Robolectric tests that drive account signup from the main login screen through the account type
 * and choice screens into the signup stepper, and then, for a wingman, on through congratulations
 * and onboarding to home. The helpers run in the order the screens need: signupAs reaches the
 * stepper, fillDetails completes the details step, pickPicture answers the picture step's picker,
 * and settingsOnServer with selected read back what was stored. Each screen is reached by opening
 * the intent the previous one started, and results are checked both in the UI and through
 * TestBackend calls made with the token and profile id the app saved in GlobalSharedPreferences.
 * Other tests check the details step's messages, restoring the onboarding pager, and the checks on
 * the picture, dater and tag steps.
 */
package com.synoria.datemyfriend.ui.signup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.gson.JsonObject
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.TestBackend.chooseInSheet
import com.synoria.datemyfriend.TestBackend.click
import com.synoria.datemyfriend.TestBackend.nextStarted
import com.synoria.datemyfriend.TestBackend.open
import com.synoria.datemyfriend.TestBackend.pickInDialog
import com.synoria.datemyfriend.TestBackend.stepper
import com.synoria.datemyfriend.TestBackend.type
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PENDING_SETTINGS
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.TOKEN
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_FULL_NAME
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys.HAS_BEEN_ONBOARDING
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.login.LoginActivity
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import com.synoria.datemyfriend.ui.onboarding.OnBoardingActivity
import com.synoria.datemyfriend.ui.onboarding.OnBoardingFragment
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import co.lujun.androidtagview.TagContainerLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import io.apptik.widget.MultiSlider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignupTest {

    @Before
    fun setUp() {
        // Runs before every test, so each test creates the accounts it relies on itself with
        // TestBackend.signUp or through the UI.
        TestBackend.reset()
        // Granting both up front lets tapping the avatar go straight to the source sheet; the last
        // test denies storage to see the request that follows otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Main login → "Sign up with email" → account type → "Got it" → the signup stepper. */
    private fun signupAs(roleButton: Int): SignupActivity {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        val main = Robolectric.buildActivity(MainLoginActivity::class.java).setup().get()
        click(main, R.id.signUpWithEmailButton)
        // nextStarted yields the intent the screen started, and open launches it as the named
        // activity; every hop in this flow is taken that way.
        val type = open<AccountTypeActivity>(nextStarted(main))
        click(type, roleButton)
        val choice = open<YourChoiseActivity>(nextStarted(type))
        click(choice, R.id.gotItButton)
        // The type argument of open is inferred from the return type, SignupActivity.
        return open(nextStarted(choice))
    }

    /**
     * The zip code and about fields are filled only for daters; the dater details step reports
     * errors for both when they are empty, as the messages test shows.
     */
    private fun fillDetails(signup: Activity, email: String, dater: Boolean, year: Int = 1990, name: String = "Ann Lee") {
        type(signup, R.id.usernameEditText, name)
        type(signup, R.id.emailEditText, email)
        type(signup, R.id.passwordEditText, "secret123")
        click(signup, R.id.dateOfBirthEditText)
        // The date is set on the picker before its positive button is tapped, and the dialog is
        // taken as the latest one, which the click above must have opened.
        TestBackend.tap((ShadowDialog.getLatestDialog() as DatePickerDialog).apply { datePicker.init(year, 4, 17) }
            .getButton(DialogInterface.BUTTON_POSITIVE))
        if (dater) {
            type(signup, R.id.zipCodeEditText, "10001")
            type(signup, R.id.aboutYouEditText, "I like long walks")
        }
    }

    /**
     * single fails the test when no step or more than one step is visible at that moment.
     */
    private fun visibleStep(signup: SignupActivity) = signup.supportFragmentManager.fragments.single { it.isVisible }

    /** Taps the avatar and picks a picture with the camera (writing the EXTRA_OUTPUT file) or from the gallery. */
    private fun pickPicture(signup: Activity, camera: Boolean): ByteArray {
        click(signup, R.id.avatarImageView)
        // The option is matched by its label string, read from resources so it follows the app's
        // text.
        chooseInSheet(signup.getString(if (camera) R.string.label_camera else R.string.label_gallery))
        val action = if (camera) MediaStore.ACTION_IMAGE_CAPTURE else Intent.ACTION_GET_CONTENT
        // An earlier start may still head the shadow's lists, so the picker is found by its action.
        val picker = TestBackend.waitFor("the $action picker") { shadowOf(signup).nextStartedActivityForResult?.intent?.takeIf { it.action == action } }
        // Each nextStartedActivity call removes one entry from the plain started list, which is
        // separate from the for-result list read above; popping up to and including the picker
        // leaves the next nextStarted(signup) to return whatever the app starts afterwards, such
        // as the congratulations screen.
        while (shadowOf(signup).nextStartedActivity?.let { it.action != action } == true) Unit
        val picture = TestBackend.pngFile(signup.cacheDir)
        val result = if (camera) {
            // The camera branch writes the picture to the file named by the app's EXTRA_OUTPUT uri
            // and returns an empty intent, while the gallery branch passes the file's uri as the
            // result data.
            picture.copyTo(File(picker.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!), overwrite = true)
            Intent()
        } else {
            Intent().setData(Uri.fromFile(picture))
        }
        shadowOf(signup).receiveResult(picker, Activity.RESULT_OK, result)
        // The avatar view's tag turning non-null is taken as the sign that the app handled the
        // result.
        TestBackend.waitFor("the picked picture") { signup.findViewById<ImageView>(R.id.avatarImageView).tag }
        // The bytes are returned so a test can compare them with what the server later serves.
        return picture.readBytes()
    }

    private fun settingsOnServer(): JsonObject {
        // With no profile id stored, the empty default yields a path with an empty id segment.
        val pid = GlobalSharedPreferences.getString(ACCOUNT_PROFILE_ID.value, "")
        // The second element of the call's result is the parsed JSON body; the !! fails the test
        // when there is none.
        return TestBackend.call("GET", "AccountProfiles/$pid/dater-settings", token = GlobalSharedPreferences.getString(TOKEN.value, "")).second!!
    }

    /**
     * Keeps only entries whose "selected" is a JSON boolean true, so missing, JSON null and false
     * entries all drop out, in the server's order; for example, entries Male with true and Female
     * with null give ["Male"].
     */
    private fun selected(settings: JsonObject, group: String, key: String) =
        settings.getAsJsonObject(group).getAsJsonArray(key).map { it.asJsonObject }.filter { it["selected"]?.takeIf { v -> v.isJsonPrimitive }?.asBoolean == true }.map { it["setting_value"].asString }

    @Test
    fun wingmanSignsUpWithEmailThroughToHome() {
        val signup = signupAs(R.id.wingmanButton)
        fillDetails(signup, "ann@example.com", dater = false)
        stepper(signup, "Next")
        TestBackend.waitFor("the picture step") { visibleStep(signup) as? ProfilePictureStepFragment }
        val picture = pickPicture(signup, camera = false)
        // The wingman's flow ends at the picture step, so its button reads Complete where the
        // dater's reads Next.
        stepper(signup, "Complete")
        val congratulations = open<CongratulationsActivity>(nextStarted(signup))

        click(congratulations, R.id.getStartedButton)
        val onboarding = open<OnBoardingActivity>(nextStarted(congratulations))
        // Four Next taps and a Complete cover the five onboarding pages.
        repeat(4) { stepper(onboarding, "Next") }
        stepper(onboarding, "Complete")
        val home = nextStarted(onboarding)
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        open<HomeActivity>(home)
        // takeIf turns false into null, so the wait continues until the flag is stored as true.
        TestBackend.waitFor("the onboarding flag") { GlobalSharedPreferences.getBoolean(HAS_BEEN_ONBOARDING.value, false).takeIf { it } }

        // The account logs in, and its profile picture serves the picked bytes.
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to "ann@example.com", "password" to "secret123")).second!!
        val url = login.getAsJsonObject("profile").getAsJsonObject("picture").getAsJsonObject("urls")["w_1000"].asString
        // Fetching the served URL directly and comparing raw bytes checks that the upload reached
        // the server unchanged.
        assertArrayEquals(picture, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes())
    }

    @Test
    fun daterSignsUpThroughAllSixStepsAndTheChoicesAreSaved() {
        val signup = signupAs(R.id.daterButton)
        fillDetails(signup, "dana@example.com", dater = true)
        stepper(signup, "Next")
        TestBackend.waitFor("the picture step") { visibleStep(signup) as? ProfilePictureStepFragment }
        // This test takes the camera branch; the wingman test covered the gallery.
        pickPicture(signup, camera = true)
        stepper(signup, "Next")

        TestBackend.waitFor("the dater settings step") { visibleStep(signup) as? DaterSettingsStepFragment }
        click(signup, R.id.femaleButton)
        click(signup, R.id.ethnicityEditText)
        // The server assertions below expect index 2 of the ethnicity list to be Hispanic / Latino
        // and index 3 of the religion list to be Christian.
        pickInDialog(2)
        click(signup, R.id.religionEditText)
        pickInDialog(3)
        stepper(signup, "Next")
        // The first round picks the even tags on the interests step and the second picks the odd
        // tags on the traits step, five each, which meets the five-tag minimum the last test
        // checks.
        for (tags in listOf(listOf(0, 2, 4, 6, 8), listOf(1, 3, 5, 7, 9))) {
            // Both tag steps use the same fragment class, so the cloud is looked up again each
            // round, and the wait lasts until its tags have loaded.
            val cloud = TestBackend.waitFor("a tags step") { (visibleStep(signup) as? ActivitiesTraitsStepFragment)?.view?.findViewById<TagContainerLayout>(R.id.tagContainer)?.takeIf { it.tags.isNotEmpty() } }
            tags.forEach { TestBackend.tap(cloud.getTagView(it)) }
            stepper(signup, "Next")
        }
        // The match step reuses the dater step's view ids, so its views are looked up in its own view.
        val match = TestBackend.waitFor("the match settings step") { visibleStep(signup) as? MatchSettingsStepFragment }.requireView()
        click(match, R.id.maleButton)
        // The thumbs are set directly, and the saved AGE range is expected to read 25 to 40.
        match.findViewById<MultiSlider>(R.id.age_slider).apply { getThumb(0).value = 25; getThumb(1).value = 40 }
        click(match, R.id.ethnicityEditText)
        // Two choices in one multi-choice dialog: indexes 0 and 2, expected back as Asian and
        // Hispanic / Latino.
        pickInDialog(0, 2)
        click(match, R.id.religionEditText)
        TestBackend.tap((ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEUTRAL)) // "Select All"
        stepper(signup, "Complete")
        assertEquals(CongratulationsActivity::class.java.name, nextStarted(signup).component?.className)
        // Defaulting to true makes the assertion fail unless the app explicitly stored false.
        assertFalse(GlobalSharedPreferences.getBoolean(HAS_PENDING_SETTINGS.value, true))

        val saved = settingsOnServer()
        assertEquals(listOf("Female"), selected(saved, "DATER", "GENDER"))
        assertEquals(listOf("Hispanic / Latino"), selected(saved, "DATER", "RACE"))
        assertEquals(listOf("Christian"), selected(saved, "DATER", "RELIGION"))
        assertEquals(listOf("Cooking", "Hiking", "Music", "Reading", "Travel"), selected(saved, "DATER", "INTERESTS"))
        assertEquals(listOf("Ambitious", "Creative", "Honest", "Loyal", "Outgoing"), selected(saved, "DATER", "TRAITS"))
        assertEquals(listOf("Male"), selected(saved, "MATCH", "GENDER"))
        assertEquals(listOf("Asian", "Hispanic / Latino"), selected(saved, "MATCH", "RACE"))
        // Select All is expected to choose every religion; with the dater's one religion this
        // expects 1 + 8 = 9.
        assertEquals(selected(saved, "DATER", "RELIGION").size + 8, selected(saved, "MATCH", "RELIGION").size)
        val age = saved.getAsJsonObject("MATCH").getAsJsonObject("AGE")
        assertEquals("25" to "40", age.getAsJsonObject("MIN_RANGE")["value"].asString to age.getAsJsonObject("MAX_RANGE")["value"].asString)
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to "dana@example.com", "password" to "secret123")).second!!
        // The server's own flag is checked as well as the local one.
        assertFalse(login.getAsJsonObject("profile").getAsJsonObject("daterStatus")["pendingSettings"].asBoolean)
    }

    @Test
    fun onboardingPagesKeepTheirStepWhenRecreated() {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        stepper(onboarding.get(), "Next")
        // recreate() destroys the activity and restores it from its saved state, so the fragments
        // found here are the restored ones.
        val restored = onboarding.recreate().get().supportFragmentManager.fragments.filterIsInstance<OnBoardingFragment>()
        // FragmentPagerAdapter tags its fragments with the page position last, so ":1" is the
        // second page; its step must still be 1 after the restore.
        assertEquals(1, restored.single { it.tag!!.endsWith(":1") }.step)
    }

    @Test
    fun detailsStepShowsEachMessageAndRefusesTakenEmails() {
        val signup = signupAs(R.id.daterButton)
        // Next is pressed on an empty form, so all six field errors are expected at once.
        stepper(signup, "Next")
        val errors = listOf(R.id.input_layout_email, R.id.input_layout_password, R.id.input_layout_username, R.id.input_layout_birthday,
            R.id.input_layout_zipcode, R.id.input_layout_about).map { signup.findViewById<com.google.android.material.textfield.TextInputLayout>(it).error.toString() }
        assertEquals(listOf("You must enter a valid email address", "Your password must be at least 8 characters long",
            "You must enter your first and last name", "You must enter your date of birth", "You must enter your zip code",
            "You must tell us a bit about you"), errors)

        // A birth year 17 years before the current one gives an age of 16 or 17 whatever the
        // month, always under 18.
        fillDetails(signup, "young@example.com", dater = true, year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 17)
        stepper(signup, "Next")
        assertEquals("You must be 18 years or older", signup.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_birthday).error)

        TestBackend.signUp("taken@example.com")
        TestBackend.signUp("fb@example.com", facebookId = "fb9")
        // Both emails were registered just above, one with a Facebook id, and each needs its own
        // message.
        for ((email, message) in listOf("taken@example.com" to "Your email seems to be in use already", "fb@example.com" to "You already signed up through Facebook")) {
            fillDetails(signup, email, dater = true)
            // Clearing earlier toasts makes toast() read the one raised by this attempt.
            ShadowToast.reset()
            stepper(signup, "Next")
            assertTrue(TestBackend.toast().startsWith(message))
            // A refused email keeps the user on the details step.
            assertTrue(visibleStep(signup) is SignupStepFragment)
        }

        // A last name of several words is kept whole.
        fillDetails(signup, "ana@example.com", dater = true, name = "Ana de la Cruz")
        stepper(signup, "Next")
        TestBackend.waitFor("the picture step") { visibleStep(signup) as? ProfilePictureStepFragment }
        // The full name is stored exactly as typed.
        assertEquals("Ana de la Cruz", GlobalSharedPreferences.getString(USER_FULL_NAME.value, ""))
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to "ana@example.com", "password" to "secret123")).second!!
        // The first word becomes the first name and the remaining three words the last name.
        assertEquals("de la Cruz", login.getAsJsonObject("profile")["lastname"].asString)
    }

    @Test
    fun pictureAndDaterStepsRequireTheirChoices() {
        // A dater who signed up without a picture logs in and resumes at the picture step.
        TestBackend.signUp("dan@example.com", dater = true, picture = false, settingsSaved = false)
        val main = Robolectric.buildActivity(MainLoginActivity::class.java).setup().get()
        click(main, R.id.signInButton)
        val login = open<LoginActivity>(nextStarted(main))
        type(login, R.id.emailEditText, "dan@example.com")
        type(login, R.id.passwordEditText, "secret123")
        click(login, R.id.loginButton)
        // Logging in with unfinished signup leads back into SignupActivity instead of home.
        val signup = open<SignupActivity>(nextStarted(login))
        assertTrue(visibleStep(signup) is ProfilePictureStepFragment)
        // Without storage access, tapping the avatar asks for it with the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(signup, R.id.avatarImageView)
        // Storage is requested first and the camera second.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            shadowOf(signup).lastRequestedPermission?.requestedPermissions?.toList())
        // Storage is granted again so the later gallery pick is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        stepper(signup, "Next")
        assertEquals("Please select an imageWingmen", ShadowToast.getTextOfLatestToast())

        pickPicture(signup, camera = false)
        stepper(signup, "Next")
        TestBackend.waitFor("the dater settings step") { visibleStep(signup) as? DaterSettingsStepFragment }
        // Next with nothing chosen: the missing gender shows as a toast, while ethnicity and
        // religion show as field errors.
        stepper(signup, "Next")
        assertEquals("You must select your gender", ShadowToast.getTextOfLatestToast())
        assertEquals("You must select your ethnicity", signup.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_ethnicity).error)
        assertEquals("You must select your religion", signup.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_religion).error)

        click(signup, R.id.maleButton)
        click(signup, R.id.ethnicityEditText)
        pickInDialog(0)
        click(signup, R.id.religionEditText)
        pickInDialog(0)
        stepper(signup, "Next")
        val step = TestBackend.waitFor("the activities step") { visibleStep(signup) as? ActivitiesTraitsStepFragment }
        val cloud = step.requireView().findViewById<TagContainerLayout>(R.id.tagContainer)
        (0 until 4).forEach { TestBackend.tap(cloud.getTagView(it)) }
        stepper(signup, "Next")
        assertEquals("Please, select a minimum of 5 categories", ShadowToast.getTextOfLatestToast())
        // Identity comparison shows that the very same step fragment is still shown.
        assertTrue(visibleStep(signup) === step)

        // Back at the dater step, switching to female leaves female the only gender chosen.
        stepper(signup, "Back")
        val daterStep = TestBackend.waitFor("the dater settings step") { visibleStep(signup) as? DaterSettingsStepFragment }
        click(signup, R.id.femaleButton)
        stepper(signup, "Next")
        // The choice is read from the step's own model, whose names are upper case, not from the
        // server.
        assertEquals(listOf("FEMALE"), daterStep.settingsModel!!.daterSettings.gender.filter { it.selected == true }.map { it.name })
    }
}
