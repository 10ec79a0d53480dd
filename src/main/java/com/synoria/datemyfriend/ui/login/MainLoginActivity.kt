/*
 * Drives the entry screen where a user picks email sign-in, email signup or Facebook login, and
 * routes each choice to the next screen. Facebook login runs as a chain: the LoginManager result
 * triggers a Graph "me" request, its JSON is parsed into a FacebookAuthResult, the backend is
 * asked whether that email exists, and then either loginUser logs the user in or the Facebook
 * profile is stored for signup. A successful login clears GlobalSharedPreferences except the
 * onboarding flag, stores the token and profile, starts Firebase sign-in, and opens home, signup
 * or the settings wizard depending on the profile. The companion-object helpers receive the
 * activity as a parameter and reach its views, authRepository and disposable fields through it,
 * and callbackManager must be set before the Facebook result arrives in onActivityResult.
 */
package com.synoria.datemyfriend.ui.login

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.bixlabs.bkotlin.span
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.common.utils.AlerterHelper
import com.synoria.datemyfriend.common.utils.ConnectivityListener
import com.synoria.datemyfriend.common.utils.ConnectivityManager
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.login.TokenModel
import com.synoria.datemyfriend.models.signup.CredentialsModel
import com.synoria.datemyfriend.models.signup.FacebookAuthResult
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.login.login
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.networking.signup.isEmailTaken
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.signup.AccountTypeActivity
import com.synoria.datemyfriend.ui.signup.SignupActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.tapadoo.alerter.Alerter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class MainLoginActivity : AppCompatActivity(), ConnectivityManager, ConnectivityListener {

    /**
     * Assigned in onCreate and read by onLoginSuccess for Firebase sign-in, so no login may
     * complete before onCreate has run.
     */
    lateinit var authRepository: AuthRepository

    /**
     * Each of these three holds only the latest subscription of its request, since every new
     * request overwrites it; none of them is part of disposables.
     */
    private var loginDisposable: Disposable? = null
    private var settingsDisposable: Disposable? = null
    private var emailCheckDisposable: Disposable? = null
    /**
     * Holds the connectivity listener subscription; onDestroy clears it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Created anew on every Facebook button tap in onFacebookLoginClick; while it is still null,
     * onActivityResult forwards nothing.
     */
    var callbackManager : CallbackManager? = null

    /**
     * Shows the translucent overlay and a no-connection alert; networkConnectionRestored below
     * reverses both.
     */
    override fun networkConnectionLost() {
        findViewById<View>(R.id.traslucent_background_view).visibility = View.VISIBLE
        AlerterHelper.showNoConnectionAlert(this)
    }

    override fun networkConnectionRestored() {
        findViewById<View>(R.id.traslucent_background_view).visibility = View.GONE
        Alerter.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the activity result to the Facebook callback manager.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_login_activity)

        // The returned subscription drives networkConnectionLost and networkConnectionRestored;
        // adding it to disposables ties its lifetime to onDestroy.
        disposables.add(addConnectivityListener(this))

        authRepository =
                AuthFirebaseRepository(
                    App.firebaseAuthInstance()
            )

        // Terms & conditions text
        val tcText = findViewById<TextView>(R.id.termsAndConditionTextView)
        // Builds one spanned string with two clickable segments, each opening its page through an
        // ACTION_VIEW intent; updateDrawState turns off the default link underline and
        // foregroundColor colours only the link words.
        val spannableText = span {
            +"By Signing up, you agree to our\n"
            clickable(onClickListener = {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://matchmaker.example/conditions.html")))
            }, updateDrawState = {textPaint: TextPaint? ->
                textPaint?.isUnderlineText = false
            }) {
                foregroundColor(Color.parseColor("#34d3ff")) {
                    + "Terms and Conditions"
                }
            }
            +" and "
            clickable(onClickListener = {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://matchmaker.example/privacy.html")))
            }, updateDrawState = {textPaint: TextPaint? ->
                textPaint?.isUnderlineText = false
            }) {
                foregroundColor(Color.parseColor("#34d3ff")) {
                    +"Privacy Policy"
                }
            }
        }

        // Without LinkMovementMethod the clickable spans would be drawn but would not react to
        // taps.
        tcText.movementMethod = LinkMovementMethod()
        tcText.text = spannableText.build()

        // Buttons tap listeners
        findViewById<Button>(R.id.signInButton).setOnClickListener { view ->
            openSignIn(this, view)
        }

        findViewById<Button>(R.id.signUpWithEmailButton).setOnClickListener { view ->
            openSignUpWithEmail(this, view)
        }

        findViewById<LinearLayout>(R.id.fbButton).setOnClickListener { view ->
            onFacebookLoginClick(this, view)
        }

    }

    /**
     * Sends the model's email and password together with the current push device token. The call
     * runs on the io scheduler and its result comes back on the main thread, where onLoginSuccess
     * and showLoginError touch views. isFbAuth is only passed through so onLoginSuccess can store
     * it under IS_FACEBOOK_AUTH.
     */
    fun loginUser(userModel: SignupModel, isFbAuth: Boolean = false) {
        val deviceToken = PushNotificationHandler.instance.deviceToken

        loginDisposable = ApiClient.login(
            userModel.email,
            userModel.password,
            deviceToken
        ).subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe ({ model ->
            onLoginSuccess(this, userModel, isFbAuth, model)
         }, { throwable ->
            showLoginError(this, throwable)
         })
    }

    /**
     * Stateless handlers that get the activity explicitly on each call.
     */
    companion object {

        private fun openSignIn(activity: MainLoginActivity, view: View) {
            val signInIntent = Intent(activity.baseContext, LoginActivity::class.java)
            activity.startActivity(signInIntent)
        }

        /**
         * The onboarding flag is read before clear() and written back afterwards, so a returning
         * user keeps it; clear is committed synchronously, then the flag and IS_FACEBOOK_AUTH
         * false are saved with apply.
         */
        private fun openSignUpWithEmail(activity: MainLoginActivity, view: View) {
            // We clear all the previous persisted info
            GlobalSharedPreferences.apply {
                val hasOnboarded = getBoolean(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, false)
                clear()
                commit()
                put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, hasOnboarded)
                put(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, false)
                apply()
            }
            val accountTypeIntent = Intent(activity.baseContext, AccountTypeActivity::class.java)
            activity.startActivity(accountTypeIntent)
        }

        private fun onLoginSuccess(activity: MainLoginActivity, userModel: SignupModel, isFacebookAuth: Boolean, model: TokenModel) {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.hide()

            // Firebase sign-in is started without waiting; its outcome is only logged and does not
            // gate the navigation below.
            model.profile?.firebaseToken?.let {firebaseToken ->
                activity.authRepository.signInUserWithToken(firebaseToken)?.subscribe({ result ->
                    onFirebaseLoginResult(activity, result)
                }, { throwable ->
                    onFirebaseLoginError(activity, throwable)
                })
            } ?: run {
                Log.e("${activity.TAG}", "Couldn\'t login user into Firebase as it has no firebase token")
            }

            // Same keep-onboarding-then-clear pattern as openSignUpWithEmail, followed by the
            // whole session. USER_FULL_NAME joins first and last name with one space, e.g. "Ana"
            // and "Ruiz" give "Ana Ruiz". IS_USER_DATER and HAS_PENDING_SETTINGS are true only
            // when daterStatus exists and its field is true; a missing daterStatus stores false.
            GlobalSharedPreferences.apply {
                val hasBeenOnboarding = getBoolean(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, false)
                clear()
                commit()
                put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, hasBeenOnboarding)
                put(GlobalPersistenceKeys.TOKEN.value, model.token)
                put(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, model.profile.accountProfileId)
                put(GlobalPersistenceKeys.ACCOUNT_ID.value, model.profile.accountId)
                put(GlobalPersistenceKeys.USER_FIRST_NAME.value, model.profile.userFirstName)
                put(GlobalPersistenceKeys.USER_FULL_NAME.value, "${model.profile.userFirstName} ${model.profile.userLastName}")
                put(GlobalPersistenceKeys.IS_USER_DATER.value, model.profile.daterStatus?.isDater == true)
                put(GlobalPersistenceKeys.USER_EMAIL.value, userModel.email)
                put(GlobalPersistenceKeys.USER_PASSWORD.value, userModel.password)
                put(GlobalPersistenceKeys.HAS_PROFILE_PICTURE.value, model.profile.picture != null)
                put(GlobalPersistenceKeys.HAS_PENDING_SETTINGS.value, model.profile.daterStatus?.pendingSettings == true)
                put(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, isFacebookAuth)
                put(GlobalPersistenceKeys.FIREBASE_UID.value, model.profile.firebaseUID)
                put(GlobalPersistenceKeys.FIREBASE_TOKEN.value, model.profile.firebaseToken)

                // Picture URLs are written only when present; since the store was just cleared, an
                // absent URL leaves no key at all.
                model.profile.picture?.urls?.profilePictureThumbnailURL?.let {
                    put(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, it)
                }
                model.profile.picture?.urls?.profilePictureW100URL?.let {
                    put(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, it)
                }
                apply()
            }

            // A profile without picture URLs or with pending settings goes to signup, any other to
            // home. For example, URLs present and pendingSettings false opens home;
            // pendingSettings true goes to signup after the settings load, even when a picture
            // exists.
            if (model.profile.picture?.urls == null || model.profile.daterStatus?.pendingSettings == true) {
                val signupIntent = Intent(activity.baseContext, SignupActivity::class.java)

                // If user still has pending wizard setup, we send him there
                if (model.profile.daterStatus?.pendingSettings == true) {
                    // The saved settings are fetched first so onSettingsLoaded can hand them to
                    // SignupActivity.
                    activity.settingsDisposable = ApiClient.getDaterSettings(model.profile.accountProfileId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe ({ settingsModel ->
                            onSettingsLoaded(activity, signupIntent, settingsModel)
                        }, { throwable ->
                            onSettingsError(activity, throwable)
                        })
                } else {
                    // Reached only when picture URLs are missing and no settings are pending;
                    // signup opens without extras and this activity stays on the back stack.
                    activity.startActivity(signupIntent)
                }
            } else {
                val homeIntent = Intent(activity.baseContext, HomeActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes this activity and everything below it,
                // so Back from home does not return to login.
                homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
                activity.startActivity(homeIntent)
            }

        }

        private fun onFirebaseLoginResult(activity: MainLoginActivity, result: Boolean) {
            if (result) {
                Log.i(activity.TAG, "User logged into Firebase")
            } else {
                Log.e(activity.TAG, "There was an error logging the user into Firebase")
            }
        }

        private fun onFirebaseLoginError(activity: MainLoginActivity, throwable: Throwable) {
            Log.e(activity.TAG, "There was an error logging the user into Firebase", throwable)
        }

        /**
         * The settings travel under the "settings" extra key; this activity finishes once signup
         * is launched.
         */
        private fun onSettingsLoaded(activity: MainLoginActivity, signupIntent: Intent, settingsModel: SettingsModel) {
            signupIntent.putExtra("settings", settingsModel)
            activity.startActivity(signupIntent)
            activity.finish()
        }

        /**
         * On failure the user sees the API message and this activity closes without opening the
         * signup screen.
         */
        private fun onSettingsError(activity: MainLoginActivity, throwable: Throwable) {
            Toast.makeText(activity, ApiErrorModel(throwable).message, Toast.LENGTH_SHORT).show()
            activity.finish()
        }

        /**
         * ApiErrorModel turns the throwable into the message shown to the user.
         */
        private fun showLoginError(activity: MainLoginActivity, throwable: Throwable)  {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.hide()
            Toast.makeText(activity.baseContext, ApiErrorModel(throwable).message, Toast.LENGTH_SHORT).show()
        }

        /**
         * The spinner shown here is hidden at each end of the chain: cancel, error, Graph error,
         * missing email, or the email check result.
         */
        private fun onFacebookLoginClick(activity: MainLoginActivity, view: View) {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.show()

            val loginManager = LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS)
            // Logging out any existing token makes the flow start from a new login instead of the
            // cached session.
            if(AccessToken.getCurrentAccessToken() != null)
                loginManager.logOut()

            // Replaces any earlier manager; onActivityResult forwards the Facebook result to it,
            // which then calls the callback registered below.
            activity.callbackManager = CallbackManager.Factory.create()
            // Starting login before registerCallback still works because the result arrives later
            // through onActivityResult, after registration has finished.
            loginManager.logInWithReadPermissions(activity, arrayListOf("email", "user_birthday", "user_friends"))
            loginManager.registerCallback(activity.callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    if(AccessToken.getCurrentAccessToken() != null){
                        val graphResponseCallback = GraphRequest.GraphJSONObjectCallback {
                                jsonObject, response ->
                            MainLoginActivity.onFacebookMeResponse(activity, jsonObject, response)
                        }
                        val graphRequest : GraphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), graphResponseCallback)
                        val params = Bundle()
                        // This field list decides which keys the JSON parsed into
                        // FacebookAuthResult can contain; email and birthday come back only if the
                        // user granted those permissions.
                        params.putString("fields", "id, name, first_name, last_name, picture.width(900), email, birthday")
                        graphRequest.parameters = params
                        graphRequest.executeAsync()
                    }
                }

                override fun onCancel() {
                    activity.findViewById<ProgressBar>(R.id.progressBar).hide()
                }

                override fun onError(error: FacebookException) {
                    activity.findViewById<ProgressBar>(R.id.progressBar).hide()
                    activity.findViewById<ProgressBar>(R.id.progressBar).hide()

                    Toast.makeText(activity.baseContext, error.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            })
        }

        /**
         * Runs from the Graph request callback; a Graph error ends the flow with its message.
         */
        private fun onFacebookMeResponse(
            activity: MainLoginActivity,
            jsonObject: JSONObject?,
            response: GraphResponse?
        ) {
            if (response!!.error != null) {
                activity.findViewById<ProgressBar>(R.id.progressBar).hide()
                Toast.makeText(
                    activity.baseContext,
                    response.error!!.errorMessage,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Gson maps the Graph JSON keys onto FacebookAuthResult fields.
            val fbResult =
                Gson().fromJson<FacebookAuthResult>(
                    jsonObject.toString(),
                    FacebookAuthResult::class.java
                )
            // Both a null and an empty email stop here, because the backend check below needs an
            // email.
            if (fbResult.email == null || fbResult.email?.length == 0) {
                //Show alert asking for a valid e-mail
                activity.findViewById<ProgressBar>(R.id.progressBar).hide()
                Toast.makeText(
                    activity.baseContext,
                    activity.baseContext.getString(R.string.email_requiered),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Asks the backend whether this email already has an account; the answer picks the
            // branch in onEmailCheckResult.
            activity.emailCheckDisposable =
                ApiClient.isEmailTaken(fbResult.email).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe ( {signupCredentials ->
                        onEmailCheckResult(activity, fbResult, signupCredentials)
                    }, { throwable ->
                        onEmailCheckError(activity, throwable)
                    } )
        }

        /**
         * Three outcomes: email taken and linked to Facebook logs in with credentials mapped from
         * the Facebook result; email taken without Facebook only shows a message; email free
         * stores the Facebook profile and opens the account type screen.
         */
        private fun onEmailCheckResult(
            activity: MainLoginActivity,
            fbResult: FacebookAuthResult,
            signupCredentials: CredentialsModel
        ) {
            activity.findViewById<ProgressBar>(R.id.progressBar).hide()
            if (signupCredentials.email) {
                // ASK BACKEND IF HE IS FB
                if (signupCredentials.hasFbId) {
                    //Si es fb, lo loguea
                    GlobalSharedPreferences.run {
                        put(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, true)
                        apply()
                        // onLoginSuccess later clears the store and writes IS_FACEBOOK_AUTH again
                        // from the isFbAuth argument, which is true here.
                        activity.loginUser(fbResult.mapToSignupModel(), true)
                    }
                } else {
                    //Si NO es fb, avisa que ya existe con mail normal.
                    Toast.makeText(
                        activity.baseContext,
                        "It seems that you already have a Matchmaker account associated to your email. If you forgot your password you can reset it in the sign in section.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                activity.findViewById<ProgressBar>(R.id.progressBar).hide()
                val signupModel = fbResult.mapToSignupModel()
                //guarda en global shared preferences
                GlobalSharedPreferences.apply {
                    val hasBeenOnboarding =
                        getBoolean(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, false)
                    clear()
                    commit()
                    put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, hasBeenOnboarding)
                    put(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, true)
                    put(
                        GlobalPersistenceKeys.USER_FIRST_NAME.value,
                        signupModel.firstname
                    )
                    put(
                        GlobalPersistenceKeys.USER_FULL_NAME.value,
                        "${signupModel.firstname} ${signupModel.lastname}"
                    )
                    put(GlobalPersistenceKeys.USER_EMAIL.value, signupModel.email)
                    put(GlobalPersistenceKeys.USER_PASSWORD.value, signupModel.password)
                    put(GlobalPersistenceKeys.USER_BIRTHDATE.value, signupModel.birthdate)
                    put(GlobalPersistenceKeys.FACEBOOK_ID.value, signupModel.facebookId)

                    apply()
                }
                activity.startActivity(
                    Intent(
                        activity.baseContext, AccountTypeActivity::class.java
                    )
                )
            }
        }

        /**
         * Hides the spinner and shows the mapped API error; the Facebook flow ends here.
         */
        private fun onEmailCheckError(activity: MainLoginActivity, throwable: Throwable) {
            activity.findViewById<ProgressBar>(R.id.progressBar).hide()
            Toast.makeText(activity.baseContext, ApiErrorModel(throwable).message, Toast.LENGTH_SHORT).show()
        }
    }
}
