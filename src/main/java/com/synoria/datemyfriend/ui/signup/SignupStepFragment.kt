/*
 * Checks the sign-up form for one step of a stepper and, when the user taps next, asks the server
 * whether the email is taken, creates the account if it is free, stores the returned ids and the
 * user's details in global shared preferences, and then advances the stepper. onViewCreated reads
 * the dater flag from preferences, and that flag decides whether the zip code and about-you fields
 * are shown and required. showDatePicker fills both the birthday text and the dateOfBirth Calendar
 * that the age rule checks. verifyStep gets its pass or fail verdict from fieldsValidation and
 * then sets an error message on each field. onNextClicked chains two Rx requests that run on the
 * io scheduler and deliver on the main thread; both are held in disposables, which is cleared when
 * the view is destroyed.
 */
package com.synoria.datemyfriend.ui.signup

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
import com.synoria.datemyfriend.common.extensions.isOlder18Years
import com.synoria.datemyfriend.common.extensions.isValidEmail
import com.synoria.datemyfriend.common.extensions.isValidUsername
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.models.signup.SignupResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.networking.signup.createAccount
import com.synoria.datemyfriend.networking.signup.isEmailTaken
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.signup_fragment.view.*
import java.util.Calendar

class SignupStepFragment : Fragment(), BlockingStep {

    // region Properties
    private var dateOfBirth: Calendar? = null
    /**
     * Read from preferences in onViewCreated. When true, the zip code and about-you fields are
     * shown and required, and HAS_PENDING_SETTINGS is stored after sign-up.
     */
    private var isUserDater: Boolean = false
    /**
     * Holds the email check and the account creation subscriptions. Their callbacks dereference
     * view!!, so they are cleared in onDestroyView.
     */
    private val disposables = CompositeDisposable()
    /**
     * Used by both fieldsValidation and verifyStep. The error text in verifyStep spells out 8
     * separately, so a change here needs that message changed too.
     */
    private val minPasswordLength: Int = 8
    /**
     * Set in onViewCreated and used only after a successful account creation.
     */
    private lateinit var authRepository: AuthFirebaseRepository
    /**
     * Empty until onViewCreated copies the push handler's token. It is sent inside SignupModel.
     */
    private var deviceToken: String = ""
    // endregion Properties

    // region Lifecycle Methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.authRepository = AuthFirebaseRepository(App.firebaseAuthInstance())
        this.deviceToken = PushNotificationHandler.instance.deviceToken

        // Defaults to false when the key was never stored.
        this.isUserDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)

        // For daters the EditTexts are made visible. For everyone else the whole input layouts are
        // hidden, so their labels and error areas disappear as well.
        if (this.isUserDater) {
            this.view!!.zipCodeEditText.visibility = View.VISIBLE
            this.view!!.aboutYouEditText.visibility = View.VISIBLE
        } else {
            this.isUserDater = false
            this.view!!.input_layout_zipcode.visibility = View.GONE
            this.view!!.input_layout_about.visibility = View.GONE
        }

        // The birthday is set through the spinner dialog, which also fills dateOfBirth.
        this.view!!.dateOfBirthEditText.setOnClickListener {
            this.showDatePicker(it)
        }

        // Makes the about-you field wrap its text and grow without a line limit.
        this.view!!.aboutYouEditText.setHorizontallyScrolling(false)
        this.view!!.aboutYouEditText.maxLines = Int.MAX_VALUE
    }

    /**
     * clear() disposes the pending requests but leaves the CompositeDisposable usable, so a
     * recreated view can add new subscriptions to it.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onSelected() {
    }

    /**
     * The stepper proceeds when this returns null and stays on the step when it returns an error.
     * On success, all six field errors are reset.
     */
    override fun verifyStep(): VerificationError? {
        return if (this.fieldsValidation()) {
            this.view!!.input_layout_email.error = null
            this.view!!.input_layout_password.error = null
            this.view!!.input_layout_username.error = null

            this.view!!.input_layout_birthday.error = null
            this.view!!.input_layout_zipcode.error = null
            this.view!!.input_layout_about.error = null

            //return null if the user can go to the next step, create a new VerificationError instance otherwise
            null
        } else {
            //create a VerificationError instance
            if (!this.view!!.emailEditText.text.toString().isValidEmail()) {
                // Each rule below repeats a check from fieldsValidation, so every invalid field
                // shows its message at once, not only the first one that fails.
                this.view!!.input_layout_email.error = "You must enter a valid email address"
            } else {
                this.view!!.input_layout_email.error = null
            }

            if (this.view!!.passwordEditText.text.toString().length < this.minPasswordLength) {
                this.view!!.input_layout_password.error = "Your password must be at least 8 characters long"
            } else {
                this.view!!.input_layout_password.error = null
            }

            if (!this.view!!.usernameEditText.text.toString().isValidUsername()) {
                this.view!!.input_layout_username.error = "You must enter your first and last name"
            } else {
                this.view!!.input_layout_username.error = null
            }

            // An empty birthday gets its own message. A filled birthday is checked for age only
            // when dateOfBirth was set by the picker.
            if (this.view!!.dateOfBirthEditText.text.toString().isEmpty()) {
                this.view!!.input_layout_birthday.error = "You must enter your date of birth"
            } else {
                if (this.dateOfBirth != null && !this.dateOfBirth!!.isOlder18Years()) {
                    this.view!!.input_layout_birthday.error = "You must be 18 years or older"
                } else {
                    this.view!!.input_layout_birthday.error = null
                }
            }

            // Dater-only fields are checked only for daters, which matches the fields shown in
            // onViewCreated.
            if (isUserDater) {
                if (this.view!!.zipCodeEditText.text.toString().length < 5) {
                    this.view!!.input_layout_zipcode.error = "You must enter your zip code"
                } else {
                    this.view!!.input_layout_zipcode.error = null
                }

                if (this.view!!.aboutYouEditText.text.toString().isEmpty()) {
                    this.view!!.input_layout_about.error = "You must tell us a bit about you"
                } else {
                    this.view!!.input_layout_about.error = null
                }
            }

            // Any non-null error blocks the step. The per-field messages above carry the detail.
            VerificationError("Invalid Fields")
        }
    }

    override fun onError(error: VerificationError) {
    }
    // endregion Lifecycle Methods

    // region Stepper Methods
    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {

        // The progress bar is hidden again in each success and error callback of the email check
        // and of the account request.
        this.view!!.progressBar.show()
        // Check whether the email is taken; if it is free, create the account and take the step
        disposables.add(ApiClient.isEmailTaken(this.view!!.emailEditText.text.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({result ->

                this.view!!.progressBar.hide()

                // result.email true means the address is taken. hasFbId picks which message to
                // show. In both cases the step is not taken.
                if (result.email) {
                    if (result.hasFbId) {
                        Toast.makeText(
                            this.activity,
                            "You already signed up through Facebook. Please go back and choose the 'Continue with Facebook' option.",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this.activity,
                            "Your email seems to be in use already. If you forgot your password please request a temporary one by entering your email address on the login screen and tapping on Forgot password.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    //Take step here
                    val userFullNameSplit = this.view!!.usernameEditText.text.toString().split(" ", limit = 2)
                    // The name is split at the first space with limit 2, so "Ana Maria Lopez"
                    // gives first name "Ana" and last name "Maria Lopez". The constructor
                    // arguments are positional, and two of them are passed as empty strings.
                    val model = SignupModel(
                        this.view!!.usernameEditText.text.toString(),
                        this.view!!.passwordEditText.text.toString(),
                        this.view!!.emailEditText.text.toString(),
                        userFullNameSplit[0], userFullNameSplit[1],
                        "",
                        this.view!!.dateOfBirthEditText.text.toString(),
                        this.view!!.aboutYouEditText.text.toString(),
                        this.view!!.zipCodeEditText.text.toString(),
                        this.deviceToken, "",
                        this.isUserDater
                    )

                    // The account request starts only after the email check reports the address as
                    // free. It is added to the same disposables.
                    disposables.add(ApiClient.createAccount(model)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ accountModel: SignupResponseModel? ->
                            this.view!!.progressBar.hide()

                            // A non-null info text from the server is shown to the user; it does
                            // not stop the flow.
                            if (accountModel!!.info != null) {
                                Toast.makeText(this.activity, accountModel.info, Toast.LENGTH_SHORT).show()
                            }

                            // The Firebase sign-in outcome is only logged. Saving preferences and
                            // advancing the step do not depend on it.
                            if (accountModel.firebaseToken != null) {
                                this.authRepository.signInUserWithToken(accountModel.firebaseToken!!)
                                    ?.subscribe({
                                            this.onFirebaseLoginResult(it)
                                        },
                                        {
                                            this.onFirebaseLoginError(it)
                                        }
                                    )
                            } else {
                                Log.e(this.TAG, "Couldn't login user into Firebase as it has no firebase token")
                            }

                            // Inside this apply block, this is GlobalSharedPreferences, so the
                            // fragment's view and fields are reached through
                            // this@SignupStepFragment.
                            GlobalSharedPreferences.apply {
                                this.put(GlobalPersistenceKeys.TOKEN.value, accountModel.token)
                                this.put(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, accountModel.accountProfileId)
                                this.put(GlobalPersistenceKeys.ACCOUNT_ID.value, accountModel.id)

                                this.put(GlobalPersistenceKeys.USER_FIRST_NAME.value, userFullNameSplit[0])
                                // The full name is rebuilt from the two split parts with a single
                                // space between them.
                                this.put(GlobalPersistenceKeys.USER_FULL_NAME.value, userFullNameSplit[0] + " " + userFullNameSplit[1])
                                this.put(GlobalPersistenceKeys.USER_EMAIL.value, this@SignupStepFragment.view!!.emailEditText.text.toString())
                                this.put(GlobalPersistenceKeys.USER_PASSWORD.value, this@SignupStepFragment.view!!.passwordEditText.text.toString())

                                // A new account starts with the flag saying there is no profile
                                // picture.
                                this.put(GlobalPersistenceKeys.HAS_PROFILE_PICTURE.value, false)
                                this.put(GlobalPersistenceKeys.FIREBASE_UID.value, accountModel.firebaseId)

                                // Only daters get the pending-settings flag.
                                if (this@SignupStepFragment.isUserDater) {
                                    this.put(GlobalPersistenceKeys.HAS_PENDING_SETTINGS.value, true)
                                }

                                // Saves the puts above.
                                this.apply()
                            }

                            // The stepper advances only after preferences are stored. On either
                            // request error the user stays on this step.
                            callback.goToNextStep()
                        }, { error ->
                            this.onCreateAccountError(error)
                        }))
                }
            }, {
                // An email check failure hides the progress bar and shows the server or network
                // message; no account is created.
                onEmailCheckError(it)
            }))
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Shows a toast, then always returns to the previous step.
        Toast.makeText(this.context, "Your custom back action. Here you should cancel currently running operations", Toast.LENGTH_SHORT).show()
        callback.goToPrevStep()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Handler() uses the main looper here, so complete() runs on the UI thread 2000 ms after
        // the tap.
        Handler().postDelayed({ this.completeAfterDelay(callback) }, 2000L)
    }

    private fun completeAfterDelay(callback: StepperLayout.OnCompleteClickedCallback) {
        callback.complete()
    }
    // endregion Stepper Methods

    // region Networking Callbacks
    private fun onCreateAccountError(e: Throwable) {
        // The toast shows the message that ApiErrorModel builds from the throwable.
        this.view!!.progressBar.hide()
        Toast.makeText(this.activity, ApiErrorModel(e).message, Toast.LENGTH_SHORT).show()
    }

    private fun onEmailCheckError(error: Throwable?) {
        this.view!!.progressBar.hide()
        // The throwable is force-unwrapped before ApiErrorModel is built from it.
        Toast.makeText(this.activity, ApiErrorModel(error!!).message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Called with the Boolean emitted by signInUserWithToken. It only writes a log entry.
     */
    private fun onFirebaseLoginResult(success: Boolean) {
        if (success) {
            Log.i(this.TAG, "User logged into Firebase")
        } else {
            Log.e(this.TAG, "There was an error logging the user into Firebase")
        }
    }

    private fun onFirebaseLoginError(error: Throwable?) {
        Log.e(this.TAG, "There was an error logging the user into Firebase", error)
    }
    // endregion Networking Callbacks

    // region Utils
    private fun showDatePicker(v: View) {
        // The dialog opens on the previously picked date, or otherwise on today's month and day 18
        // years back. The text uses month/day/year with the 0-based month shifted by one, so
        // monthOfYear 2 and dayOfMonth 9 give text starting "3/9/".
        SpinnerDatePickerDialogBuilder()
            .context(this.activity)
            .callback {view, year, monthOfYear, dayOfMonth  ->
                this.view!!.dateOfBirthEditText.setText("${monthOfYear + 1}/$dayOfMonth/$year")

                // getInstance keeps the current time of day; set changes only year, month and day
                // before the age check.
                this.dateOfBirth = Calendar.getInstance()
                this.dateOfBirth?.set(year, monthOfYear, dayOfMonth)
            }
            .spinnerTheme(R.style.NumbePickerStyle)
            .year(dateOfBirth?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR) - 18)
            .monthOfYear(dateOfBirth?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH))
            .dayOfMonth(dateOfBirth?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            .build()
            .show()
    }

    /**
     * Returns false at the first failed rule and sets no error messages; verifyStep relies on it
     * for the verdict. The rules must stay in step with the per-field checks in verifyStep.
     */
    fun fieldsValidation(): Boolean {

        // check email validation if we have an email
        if (!this.view!!.emailEditText.text.toString().isValidEmail()) {
            return false
        }

        // check if the password has at least the minimum length
        if (this.view!!.passwordEditText.text.toString().length < this.minPasswordLength) {
            return false
        }

        // Check if first name and last name
        if (!this.view!!.usernameEditText.text.toString().isValidUsername()) {
            return false
        }

        // Check if we have a date of birth value
        if (this.view!!.dateOfBirthEditText.text.toString().isEmpty()) {
            return false
        }

        // Check if a picked date of birth is from someone > 18
        if (this.dateOfBirth != null && !this.dateOfBirth!!.isOlder18Years()) {
            // When dateOfBirth is null, the age rule is skipped, and only the non-empty birthday
            // text was required.
            return false
        }

        // Check if we've entered a zip code if we're a dater
        if (this.view!!.zipCodeEditText.text.toString().isEmpty() && this.isUserDater) {
            // In this check the zip code only has to be non-empty, and only for daters.
            return false
        }

        // Check if we've entered an about you if we're a dater
        if (this.view!!.aboutYouEditText.text.toString().isEmpty() && this.isUserDater) {
            // The about-you text is required only for daters.
            return false
        }

        // All rules passed, so verifyStep will return null.
        return true
    }
    // endregion Utils

}
