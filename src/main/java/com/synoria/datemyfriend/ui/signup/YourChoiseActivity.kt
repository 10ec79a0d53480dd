/*
 * Shows a welcome screen for either a dater or a wingman, choosing the text and animation from
 * flags that onCreate reads from shared preferences. The "Got it" button either opens
 * SignupActivity straight away or, for a wingman who signed in with Facebook, first creates the
 * account from the values already stored in preferences. The request runs on an IO thread and
 * reports back on the main thread. On success the activity signs into Firebase with the returned
 * token, shows any server info, saves the returned ids and names, and then opens SignupActivity.
 * On failure it only shows a toast.
 */
package com.synoria.datemyfriend.ui.signup

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.models.signup.SignupResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.signup.createAccount
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class YourChoiseActivity : AppCompatActivity() {

    /**
     * Loaded in onCreate. It picks which welcome text and animation are shown and is passed
     * through to SignupModel.
     */
    var isDater: Boolean = false
    /**
     * Only matters together with isDater: Facebook auth plus not a dater selects the
     * account-creation path.
     */
    var isFacebookAuth = false

    /**
     * Set in onCreate to the Firebase-backed repository; onAccountCreated reads it, so it must be
     * initialised before any signup response arrives.
     */
    lateinit var authRepository: AuthRepository

    /**
     * Called from the button listener set up in onCreate; the view argument is not used.
     */
    fun onGotItClicked(view: View) {
        if (isFacebookAuth && !isDater) {
            // A wingman who signed up with Facebook gets the account created here from the stored data
            val token = PushNotificationHandler.instance.deviceToken
            val email = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_EMAIL.value, "")
            val password = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_PASSWORD.value, "")
            val birthdate = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_BIRTHDATE.value, "")
            val facebookId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FACEBOOK_ID.value, "")
            // Split at the first space: "Ana de la Cruz" gives ["Ana", "de la Cruz"], and a name of
            // one word gives no names[1], so the last name is then empty.
            val names = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FULL_NAME.value, "").split(" ", limit = 2)

            // The email fills both the first and third arguments, fields not read from preferences
            // are empty strings, and isDater is always false on this branch.
            val signup = SignupModel(email, password, email, names[0], names.getOrElse(1) { "" }, "", birthdate, "", "", token, facebookId, isDater)
            // The Disposable is kept in subscription; a new click on this path replaces the
            // previous one.
            subscription = ApiClient.createAccount(signup)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onAccountCreated(names, email, password, it) },
                               { onCreateAccountError(it) }
                    )
        } else {
            // Daters, and wingmen not signed in with Facebook, go straight to SignupActivity
            // without creating an account here.
            startActivity(Intent(baseContext, SignupActivity::class.java))
        }
    }

    /**
     * names comes from the split in onGotItClicked, which always yields at least one element, so
     * names[0] is safe even for an empty stored name.
     */
    private fun onAccountCreated(names: List<String>, email: String, password: String, signupResponse: SignupResponseModel) {
        val firebaseToken = signupResponse.firebaseToken
        if (firebaseToken != null) {
            // The Firebase sign-in only logs its outcome, and the rest of this method does not
            // wait for it; a null return from signInUserWithToken skips the subscription.
            authRepository.signInUserWithToken(firebaseToken)?.subscribe(
                    this::onFirebaseLoginResult,
                    this::onFirebaseLoginError
            )
        } else {
            Log.e(TAG, "Couldn't login user into Firebase as it has no firebase token")
        }

        // The toast appears only when the response carries an info message.
        signupResponse.info?.let {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
        GlobalSharedPreferences.put(GlobalPersistenceKeys.TOKEN.value, signupResponse.token)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, signupResponse.accountProfileId)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.ACCOUNT_ID.value, signupResponse.id)

        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_FIRST_NAME.value, names[0])
        // Rebuilds the full name from its two parts: "Ana de la Cruz" is stored back unchanged,
        // while a one-word name "Ana" becomes "Ana " with a trailing space.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_FULL_NAME.value, "${names[0]} ${names.getOrElse(1) { "" }}")
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_EMAIL.value, email)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_PASSWORD.value, password)
        // A newly created account starts flagged as having no profile picture.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.HAS_PROFILE_PICTURE.value, false)

        GlobalSharedPreferences.put(GlobalPersistenceKeys.FIREBASE_UID.value, signupResponse.firebaseId)

        // Called once, after all the puts above and before moving on to SignupActivity.
        GlobalSharedPreferences.apply()

        startActivity(Intent(baseContext, SignupActivity::class.java))

    }


    /**
     * False means the repository reported failure without an exception; only a log line results
     * either way.
     */
    private fun onFirebaseLoginResult(success: Boolean) {
        if (success) {
            Log.i(TAG, "User logged into Firebase")
        } else {
            Log.e(TAG, "There was an error logging the user into Firebase")
        }
    }

    private fun onFirebaseLoginError(err: Throwable) {
        Log.e(TAG, "There was an error logging the user into Firebase", err)
    }


     /**
      * The user stays on this screen after the toast and can press the button again to retry the
      * request.
      */
     fun onCreateAccountError(error: Throwable) {
        val message = ApiErrorModel(error).message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.your_choice_activity)

        // Created before the click listener is attached, so the repository exists before any
        // account creation can start.
        authRepository = AuthFirebaseRepository(App.firebaseAuthInstance())

        // Both flags default to false when missing, so an empty preferences store shows the
        // wingman screen and never takes the Facebook path.
        isDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
        isFacebookAuth = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, false)

        // The unused animation is set to GONE, so it is hidden and takes no layout space.
        if (isDater) {
            findViewById<TextView>(R.id.userChoiseTextView).text = "Welcome, Dater!"
            findViewById<LottieAnimationView>(R.id.daterAnimationView).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.wingmanAnimationView).visibility = View.GONE
            findViewById<TextView>(R.id.choiseDescriptionTextView).setText(R.string.as_a_dater_meet_new_peolple)
        } else {
            findViewById<TextView>(R.id.userChoiseTextView).text = "Welcome, Wingman!"
            findViewById<LottieAnimationView>(R.id.wingmanAnimationView).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.daterAnimationView).visibility = View.GONE
            findViewById<TextView>(R.id.choiseDescriptionTextView).text = getString(R.string.as_a_wingman_meet_new_people)
        }


        findViewById<Button>(R.id.gotItButton).setOnClickListener {
            onGotItClicked(it)
        }
    }

    /**
     * Holds only the latest createAccount subscription.
     */
    var subscription: Disposable? = null
}
