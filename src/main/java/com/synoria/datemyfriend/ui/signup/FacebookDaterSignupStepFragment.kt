/*
 * Runs the Facebook signup step for daters as a blocking stepper step. `verifyStep` checks the zip
 * code and bio fields. `onNextClicked` then builds a `SignupModel` from values stored in
 * `GlobalSharedPreferences` plus the two fields, and creates the account off the main thread. On
 * success it starts a Firebase sign-in, saves the returned account data and advances the stepper.
 * `onViewCreated` must run before `onNextClicked`, because it sets `isUserDater` and the lateinit
 * `authRepository` that the signup path reads.
 */
package com.synoria.datemyfriend.ui.signup

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.fragment.app.Fragment

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.*
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.signup.createAccount
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.facebook_signup_fragment.*

/**
 * A simple [Fragment] subclass.
 */
class FacebookDaterSignupStepFragment : Fragment(), BlockingStep {

    // Read from preferences in `onViewCreated`. While false, `fieldsValidation` passes no matter
    // what is typed, and the model is sent with `isDater` false.
    var isUserDater = false
    // Built in `onViewCreated` from the app's Firebase auth instance; it is used only after the
    // account is created, to sign in with the returned token.
    lateinit var authRepository: AuthRepository
    // Holds the account-creation subscription so `onDestroyView` can dispose it before the views
    // it touches are gone.
    private val disposables = CompositeDisposable()

    // Fails only for a dater who left a field empty. For example, with `isUserDater` true, an
    // empty zip code and a filled bio, the first clause is false, so the result is false; with
    // `isUserDater` false, both empty fields still give true.
    fun fieldsValidation(): Boolean {
        return !(zipCodeEditText.text.toString().isEmpty() && isUserDater)

                && !(aboutYouEditText.text.toString().isEmpty() && isUserDater)
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        callback.goToPrevStep()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // The `Handler` is created on the UI thread, so `complete()` runs there 2000 ms after the
        // click rather than immediately.
        val handler = Handler()
        val runnable = Runnable {
            callback.complete()
        }
        handler.postDelayed(runnable, 2000)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.facebook_signup_fragment, container, false)
    }

    @SuppressLint("ShowToast")
    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        // The progress bar stays visible until one of the two subscribe callbacks hides it.
        progressBar.show()

        val pushNotificationsHandler = PushNotificationHandler.instance
        val deviceToken = pushNotificationsHandler.deviceToken

        val sharedPrefs = GlobalSharedPreferences
        // Missing keys come back as empty strings, so the request is still sent with blanks; the
        // email is used as both username and email.
        val userEmail = sharedPrefs.getString(USER_EMAIL.value, "")
        val userPassword = sharedPrefs.getString(USER_PASSWORD.value, "")
        val userBirthdate = sharedPrefs.getString(USER_BIRTHDATE.value, "")
        val userFacebookId = sharedPrefs.getString(FACEBOOK_ID.value, "")
        // Splits at the first space, so "Ana de la Cruz" gives ["Ana", "de la Cruz"]. Index 0 is
        // used as the first name and index 1, empty for a name of one word, as the last name.
        val fullnameArray = sharedPrefs.getString(USER_FULL_NAME.value, "").split(" ", limit = 2)
        val lastname = fullnameArray.getOrElse(1) { "" }

        val signupModel = SignupModel(
            username = userEmail,
            password = userPassword,
            email = userEmail,
            firstname = fullnameArray[0],
            lastname = lastname,
            phone = "",
            birthdate = userBirthdate,
            bio = aboutYouEditText.text.toString(),
            zipcode = zipCodeEditText.text.toString(),
            deviceToken = deviceToken,
            facebookId = userFacebookId,
            isDater = isUserDater
        )

        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // both callbacks below can safely touch views and show toasts.
        disposables.add(ApiClient.createAccount(signupModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ successModel ->

                progressBar.hide()

                // The server's `info` text is shown only when present; a null `info` gives no
                // toast.
                if (successModel.info != null)
                    Toast.makeText(activity, successModel.info, Toast.LENGTH_SHORT).show()

                val firebaseToken = successModel.firebaseToken
                // Without a token the Firebase sign-in is skipped and only logged, but the account
                // data below is still saved and the step still advances.
                if (firebaseToken != null) {

                    // The sign-in is not awaited, so `goToNextStep` runs before it finishes. If
                    // the repository returns null, nothing is subscribed.
                    authRepository.signInUserWithToken(firebaseToken)
                        ?.subscribe(
                            { success ->
                                if (success)
                                    Log.i(TAG, "User logged into Firebase")
                                else
                                    Log.e(TAG, "There was an error logging the user into Firebase")
                            },
                            { throwable ->
                                Log.e(TAG, "There was an error logging the user into Firebase", throwable)
                            }
                        )
                } else {
                    Log.e(TAG, "Couldn't login user into Firebase as it has no firebase token")
                }

                // These values record the new account. Setting `HAS_PROFILE_PICTURE` false makes
                // `SignupActivity` resume at the profile picture step if signup is reopened.
                sharedPrefs.put(TOKEN.value, successModel.token)
                sharedPrefs.put(ACCOUNT_PROFILE_ID.value, successModel.accountProfileId)
                sharedPrefs.put(ACCOUNT_ID.value, successModel.id)
                sharedPrefs.put(USER_FIRST_NAME.value, fullnameArray[0])
                // The full name is rebuilt from the split parts, so a one-word name such as "Ana"
                // is stored as "Ana " with a trailing space.
                sharedPrefs.put(USER_FULL_NAME.value, "${fullnameArray[0]} $lastname")
                sharedPrefs.put(USER_EMAIL.value, userEmail)
                sharedPrefs.put(USER_PASSWORD.value, userPassword)
                sharedPrefs.put(HAS_PROFILE_PICTURE.value, false)
                sharedPrefs.put(HAS_PENDING_SETTINGS.value, true)
                sharedPrefs.put(FIREBASE_UID.value, successModel.firebaseId)
                sharedPrefs.apply()

                // This is reached only on success; the error path never calls the callback, so the
                // user stays on this step.
                callback.goToNextStep()
            }, { error ->
                progressBar.hide()
                // Failures are shown as a short toast built from the throwable by `ApiErrorModel`.
                Toast.makeText(activity, ApiErrorModel(error).message, Toast.LENGTH_SHORT).show()
            }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to false when the key was never written.
        isUserDater = GlobalSharedPreferences.getBoolean(IS_USER_DATER.value, false)
        authRepository = AuthFirebaseRepository(App.firebaseAuthInstance())
    }

    override fun onDestroyView() {
        // Disposing before `super` stops a pending signup result from reaching views that are
        // being destroyed.
        disposables.clear()
        super.onDestroyView()
    }

    override fun verifyStep(): VerificationError? {

        // Returning null lets the stepper advance; any `VerificationError` blocks it.
        return if (fieldsValidation()) {
            input_layout_zipcode.error = null
            input_layout_about.error = null
            null
        } else {
            //Verify which field fails.
            if (zipCodeEditText.text.toString().length < 5) {
                // Each field is checked separately so both messages can show at once. A zip code
                // shorter than five characters is marked here.
                input_layout_zipcode.error = "You must enter your zip code"
            } else input_layout_zipcode.error = null

            if (aboutYouEditText.text.toString().isEmpty()) {
                input_layout_about.error = "You must tell us a bit about you"
            } else input_layout_about.error = null

            VerificationError("Invalid Fields")
        }
    }

    override fun onSelected() {}

    // A failed check has no extra handling; the field errors set in `verifyStep` are the only
    // feedback.
    override fun onError(error: VerificationError) {}

}
