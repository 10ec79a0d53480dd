/*
 * Signs a user in with email and password, stores the returned session data in global shared
 * preferences, and routes to the home screen or the sign-up flow. attemptLogin checks the input
 * and calls the login API on an IO thread, delivering the result on the main thread to
 * onLoginSuccess or onLoginError. resetPassword follows the same pattern and turns HTTP status
 * codes into messages. onLoginSuccess wipes stored preferences except the onboarding flag, writes
 * token and profile fields, starts a Firebase sign-in when a token exists, and picks the next
 * activity; when dater settings are pending it fetches them first and passes them to
 * SignupActivity. The activity is also its own connectivity listener, registered in onCreate and
 * cleared in onDestroy, dimming the screen and showing an alert while offline.
 */
package com.synoria.datemyfriend.ui.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.isValidEmail
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.common.utils.AlerterHelper
import com.synoria.datemyfriend.common.utils.ConnectivityListener
import com.synoria.datemyfriend.common.utils.ConnectivityManager
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.login.TokenModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.login.login
import com.synoria.datemyfriend.networking.login.resetPassword
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.ui.common.BackStackFragment
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.signup.SignupActivity
import com.tapadoo.alerter.Alerter

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.login_activity.*

import retrofit2.Response

class LoginActivity : AppCompatActivity(), ConnectivityManager, ConnectivityListener {

    /**
     * Holds the subscription of the latest login request and is replaced on each attemptLogin
     * call.
     */
    private var loginDisposable: Disposable? = null
    private var resetPasswordDisposable: Disposable? = null
    private var daterSettingsDisposable: Disposable? = null
    /**
     * Subscriptions cleared in onDestroy; in this class only the connectivity listener
     * subscription is added here.
     */
    private val disposables = CompositeDisposable()

    /**
     * Assigned at the end of onCreate, before any button can start a login, so onLoginSuccess can
     * use it.
     */
    private lateinit var authRepository: AuthRepository

    /**
     * Every failure of the login call, whether network or server, is shown as wrong credentials,
     * and the error itself is not used.
     */
    private fun onLoginError(e: Throwable) {
        progressBar.hide()
        Toast.makeText(this, getString(R.string.wrong_credentials), Toast.LENGTH_SHORT).show()
    }

    fun onLoginButtonClick(view: View) {
        attemptLogin()
    }

    fun onForgotPasswordClick(view: View){
        resetPassword()
    }

    /**
     * A BackStackFragment gets the first chance to consume the back action; only when none handles
     * it does the activity fall back to the default back behaviour.
     */
    fun onBackToSignInClick(view: View){
        if (!BackStackFragment.handleBackPressed(supportFragmentManager))
            super.onBackPressed()
    }


    /**
     * Only 204, 404 and 422 produce a message; any other status just hides the progress bar, so a
     * 500 response, for example, shows nothing.
     */
    private fun onResetPasswordResponse(response: Response<Void>){
        progressBar.hide()
        if(response.code() == 204){
            Toast.makeText(this,getString(R.string.reset_password_success),Toast.LENGTH_LONG).show()
        }else if(response.code() == 404){
            Toast.makeText(this,getString(R.string.reset_password_email_not_found),Toast.LENGTH_LONG).show()
        }else if(response.code() == 422 ){
            Toast.makeText(this,getString(R.string.reset_password_facebook_login),Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The user sees no message for a failed reset request; the error is only printed.
     */
    private fun onResetPasswordError(e: Throwable){
        e.printStackTrace()
    }

    private fun onLoginSuccess(model: TokenModel) {

        progressBar.hide()

        // Clear all the global data, keeping only the onboarding flag
        GlobalSharedPreferences.apply {
            // Read before clear() because clear() would erase it; a missing flag counts as false.
            val alreadyOnboarded = getBoolean(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, false)

            // Clearing and committing first makes sure the previous account's values are gone
            // before the new account's values are written.
            clear()
            commit()

            // Restoring the flag keeps a returning user from being treated as not yet onboarded.
            put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, alreadyOnboarded)

            // Save all the token information
            put(GlobalPersistenceKeys.TOKEN.value, model.token)
            put(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value,model.profile.accountProfileId)
            put(GlobalPersistenceKeys.ACCOUNT_ID.value, model.profile.accountId)
            put(GlobalPersistenceKeys.USER_FIRST_NAME.value, model.profile.userFirstName)
            // First and last name are joined by one space; for example, "Ana" and "Lee" are stored
            // as "Ana Lee".
            put(
                    GlobalPersistenceKeys.USER_FULL_NAME.value,
                    model.profile.userFirstName + " " + model.profile.userLastName
            )
            put(GlobalPersistenceKeys.USER_BIRTHDATE.value, model.profile.userBirthdate)
            // A missing dater status is stored as not a dater.
            put(GlobalPersistenceKeys.IS_USER_DATER.value, model.profile.daterStatus?.isDater ?: false)
            // Email and password are taken from the input fields, not from the response.
            put(GlobalPersistenceKeys.USER_EMAIL.value, emailEditText.text.toString())
            put(GlobalPersistenceKeys.USER_PASSWORD.value, passwordEditText.text.toString())
            // True whenever a picture object exists, even if it carries no urls.
            put(GlobalPersistenceKeys.HAS_PROFILE_PICTURE.value, model.profile.picture != null)
            put(GlobalPersistenceKeys.FIREBASE_UID.value, model.profile?.firebaseUID!!)
            put(GlobalPersistenceKeys.FIREBASE_TOKEN.value, model.profile.firebaseToken)
            // The thumbnail and width-100 URLs are written only when present; because the
            // preferences were just cleared, a missing URL leaves its key unset.
            if(model.profile.picture?.urls?.profilePictureThumbnailURL != null)put(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, model.profile.picture.urls.profilePictureThumbnailURL)
            if(model.profile.picture?.urls?.profilePictureW100URL != null)put(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, model.profile.picture.urls.profilePictureW100URL)
            // A missing dater status is stored as no pending settings.
            put(GlobalPersistenceKeys.HAS_PENDING_SETTINGS.value, model.profile.daterStatus?.pendingSettings ?: false)

            commit()
            apply()
        }

        // First at all login the user into firebase if we have a token available
        val firebaseToken = model.profile?.firebaseToken
        // The Firebase sign-in runs alongside navigation; its outcome is only logged and does not
        // hold back starting the next activity.
        if (firebaseToken != null) {
            authRepository.signInUserWithToken(firebaseToken)?.subscribe(
                    this::onFirebaseSignInResult,
                    this::onFirebaseSignInError
            )
        } else {
            Log.e(TAG, "Couldn't login user into Firebase as it has no firebase token")
        }

        // Now we start the main activity
        if (model.profile.picture?.urls != null && model.profile.daterStatus?.pendingSettings != true) {

            // If the user has profile picture urls and the settings are not pending, we go to the app
            val homeIntent = Intent(baseContext, HomeActivity::class.java).apply {
                // Clearing the task removes this login screen, so pressing back from home does not
                // return to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Home is reached only when picture urls exist and pendingSettings is not true; for
            // example, a user with urls and a null dater status goes here.
            startActivity(homeIntent)
        } else {
            // Reached when the picture urls are missing or pendingSettings is true; for example, a
            // user with a picture but pending settings ends up in this branch.
            val intent = Intent(baseContext, SignupActivity::class.java)

            // If the user profile is still pending, we do a request to get the last settings
            if (model.profile.daterStatus?.pendingSettings ?: false) {
                // The sign-up intent is built first and only started once the settings arrive; on
                // failure the activity closes instead.
                daterSettingsDisposable = ApiClient.getDaterSettings(
                        accountProfileId = model.profile.accountProfileId
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { onDaterSettingsLoaded(intent, it) },
                                this::onDaterSettingsError
                        )
            } else {

                // You have to complete the sign up process, so we launch the activity in here
                startActivity(intent)
            }
        }
    }

    /**
     * Executed with the result of the Firebase login.
     */
    private fun onFirebaseSignInResult(success: Boolean) {
        if (success) Log.i(TAG, "User logged into Firebase")
        else Log.e(TAG, "There was an error logging the user into Firebase")
    }

    /**
     * Executed when there was an error trying to sign in the user on Firebase.
     */
    private fun onFirebaseSignInError(error: Throwable) {
        Log.e(TAG, "There was an error logging the user into Firebase", error)
    }

    /**
     * SignupActivity reads the settings under the "settings" key; finishing removes the login
     * screen behind it.
     */
    private fun onDaterSettingsLoaded(intent: Intent, settings: SettingsModel) {
        intent.putExtra("settings", settings)
        startActivity(intent)
        finish()
    }

    /**
     * Closes the login screen without opening sign-up, after showing the message taken from the
     * API error.
     */
    private fun onDaterSettingsError(exception: Throwable) {
        Toast.makeText(this, ApiErrorModel(exception).message, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun networkConnectionLost() {

        // The overlay covers the form while there is no connection.
        traslucent_background_view.visibility = View.VISIBLE

        AlerterHelper.showNoConnectionAlert(this)

    }

    override fun networkConnectionRestored() {

        traslucent_background_view.visibility = View.GONE

        // Dismisses the no-connection alert shown in networkConnectionLost.
        Alerter.hide()

    }

    /**
     * Delegates to the ConnectivityManager default implementation; the returned Disposable stops
     * the updates when disposed, which onDestroy does through disposables.
     */
    override fun addConnectivityListener(listener: ConnectivityListener): Disposable {
        return super<ConnectivityManager>.addConnectivityListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every added subscription, ending the connectivity updates; clear() also leaves
        // the container reusable.
        disposables.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        // The activity registers itself, so the network callbacks above run for as long as it
        // exists.
        disposables.add(addConnectivityListener(this))

        findViewById<Button>(R.id.loginButton).setOnClickListener { onLoginButtonClick(it) }
        findViewById<EditText>(R.id.forgotPasswordButton).setOnClickListener { onForgotPasswordClick(it)}
        findViewById<Button>(R.id.backtoSignIn).setOnClickListener { onBackToSignInClick(it) }
        // The Firebase auth instance comes from App; this repository is only used after a
        // successful login.
        authRepository = AuthFirebaseRepository(App.firebaseAuthInstance())

    }

    fun resetPassword(){
        // Only an empty field is rejected here; unlike login, the email format is not checked
        // before the request.
        if (emailEditText.text.toString() ==""){
            Toast.makeText(this,getString(R.string.reset_password_email_prompt),Toast.LENGTH_SHORT).show()
        }else{
            progressBar.show()
            resetPasswordDisposable = ApiClient.resetPassword(
                email = emailEditText.text.toString()
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onResetPasswordResponse,
                            this::onResetPasswordError)
        }
    }

    fun attemptLogin() {

        // Read on every attempt and passed unchanged into the login request.
        val deviceToken = PushNotificationHandler.instance.deviceToken

        // Both fields must be non-empty; a field holding only spaces still passes this check.
        if (emailEditText.text.toString() != "" && passwordEditText.text.toString() != "") {

            // The format check runs only after both fields are filled, so an empty field gets the
            // message below instead.
            if (!emailEditText.text.toString().isValidEmail()) {
                Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show()
                return
            }

            // Make the progress bar appear
            progressBar.show()

            // Do the login for the user
            loginDisposable = ApiClient
                    .login(
                            email = emailEditText.text.toString(),
                            password = passwordEditText.text.toString(),
                            deviceToken = deviceToken
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onLoginSuccess,
                            this::onLoginError
                    )
        } else {
            // Shown when either the email or the password field is empty.
            Toast.makeText(this, "Please enter both you user name and password to proceed", Toast.LENGTH_SHORT).show()
        }
    }

}
