/*
 * Lets the user change the password of the account whose id is passed to newInstance. Edits in the
 * three fields are debounced and copied into the password properties. Each copy reruns one
 * validation chain, which sets or clears error text on the input layouts and enables or disables
 * the submit button. A tap sends ApiClient.changePassword on an IO thread and handles the result
 * on the main thread: success stores the new password and calls logUserOut, and a 422 status marks
 * the old-password field. The click, text and request subscriptions all sit in one
 * CompositeDisposable, which is cleared with the view.
 */
package com.synoria.datemyfriend.ui.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.logUserOut
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.login.changePassword
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import retrofit2.HttpException
import retrofit2.Response

/**
 * Change-password form. The submit button is enabled only while every check in isFormValid()
 * passes, re-checked each time a field settles and again, on the texts shown, when it is tapped.
 */
class ChangePasswordFragment : Fragment() {
    /**
     * These hold the latest text of each field and are read by every validator; they stay null
     * until that field's first debounced change or the first tap.
     */
    var oldPassword: String? = null
    var newPassword: String? = null
    var repeatNewPassword: String? = null
    /**
     * This is the minimum length for both the old and the new password: a 6-character entry fails
     * and a 7-character entry passes.
     */
    private val minPasswordLength = 7
    /**
     * This HTTP status is treated as a wrong old password, whether it comes back as an
     * unsuccessful Response or as an HttpException.
     */
    private val wrongOldPasswordCode = 422
    val authRepository = AuthFirebaseRepository(FirebaseAuth.getInstance())
    /**
     * onCreate sets this from the arguments, and newInstance is the only shown way to put it
     * there.
     */
    lateinit var accountId: String
    /**
     * onDestroyView clears this, so no text, click or request callback runs against a destroyed
     * view.
     */
    private val disposables = CompositeDisposable()


    companion object {
        // The id goes into the arguments Bundle, which the framework restores when it recreates
        // the fragment; a constructor argument would not be restored.
        fun newInstance(accountId: String): ChangePasswordFragment {
            val bundle = Bundle()
            val f = ChangePasswordFragment()
            bundle.putString(PARAM_ACCOUNT_ID, accountId)
            f.arguments = bundle
            return f
        }

        val PARAM_ACCOUNT_ID = "accountId"
        val TAG: String = ChangePasswordFragment::class.java.simpleName
    }

    /**
     * The whole form is checked again here, because the new-must-differ rule also depends on the
     * old password.
     */
    private fun onOldPasswordChanged(charSequence: CharSequence) {
        oldPassword = charSequence.toString()
        (view!!.findViewById(R.id.change_password_button) as Button).isEnabled =
            isFormValid()
    }

    private fun onNewPasswordChanged(charSequence: CharSequence) {
        newPassword = charSequence.toString()
        (view!!.findViewById(R.id.change_password_button) as Button).isEnabled =
            isFormValid()
    }

    private fun onRepeatPasswordChanged(charSequence: CharSequence) {
        repeatNewPassword = charSequence.toString()
        (view!!.findViewById(R.id.change_password_button) as Button).isEnabled =
            isFormValid()

    }

    /**
     * This runs on the main thread. The preferences are looked up before branching, and the !! in
     * the success branch throws if the fragment has lost its activity by then.
     */
    private fun handleChangeResponse(res: Response<*>) {
        val sharedPreferences =
            activity?.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (res.isSuccessful) {

            // The new password is stored before logUserOut is called and before the success toast
            // is shown.
            GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_PASSWORD.value, newPassword!!)
                .commit()
            logUserOut(
                authRepository,
                sharedPreferences!!
            )
            showToast(R.string.password_change_success)
        } else if (res.code() == wrongOldPasswordCode) {
            // Besides the toast, this error stays on the old-password layout until a later length
            // check passes and switches it off.
            showToast(R.string.wrong_old_password)
            (view!!.findViewById(R.id.input_layout_oldpassword) as TextInputLayout).error =
                getString(R.string.wrong_old_password)
        } else
            showToast(R.string.password_change_fail)


    }

    private fun handleChangeError(t: Throwable) {
        // A network failure (timeout, no connection) is no HttpException and shows the failure toast.
        val error = t as? HttpException
        if (error?.code() == wrongOldPasswordCode) {
            showToast(R.string.wrong_old_password)
            (view!!.findViewById(R.id.input_layout_oldpassword) as TextInputLayout).error =
                getString(R.string.wrong_old_password)
        } else
            showToast(R.string.password_change_fail)

    }

    private fun onChangeClicked(any: Any) {
        // A field may not have settled yet, so the texts shown are read and checked again now.
        oldPassword = (view!!.findViewById(R.id.old_password) as EditText).text.toString()
        newPassword = (view!!.findViewById(R.id.new_password) as EditText).text.toString()
        repeatNewPassword = (view!!.findViewById(R.id.repeat_new_password) as EditText).text.toString()
        val valid = isFormValid()
        (view!!.findViewById(R.id.change_password_button) as Button).isEnabled = valid
        // The request goes out only when the texts just read pass every rule; otherwise the button
        // is disabled and the errors stay visible.
        if (valid) submitPasswordChange()
    }

    private fun showToast(stringId: Int) {
        // activity!! throws if the fragment is no longer attached when this is called.
        Toast.makeText(activity!!, getString(stringId), Toast.LENGTH_LONG).show()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without newInstance has no such argument, and this !! throws.
        accountId = arguments?.getString(ChangePasswordFragment.PARAM_ACCOUNT_ID)!!

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.change_password_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners need the inflated view, so they are bound here; each new view gets its own
        // set of subscriptions.
        bindInputListeners()
    }

    override fun onDestroyView() {
        // clear() leaves the container usable, unlike dispose(), so a recreated view can add new
        // subscriptions to it.
        disposables.clear()
        super.onDestroyView()
    }

    private fun submitPasswordChange() {
        // The request runs on Schedulers.io(), and both handlers run on the main thread because
        // they touch views and show toasts. onChangeClicked has just filled all three strings, so
        // the !! values are non-null here.
        disposables.add(ApiClient.changePassword(accountId,
            oldPassword!!,
            newPassword!!
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ res ->
                handleChangeResponse(res)

            },
                { t -> handleChangeError(t) }))
    }

    private fun isFormValid(): Boolean {
        // && stops at the first rule that fails, so later rules keep their old error text. For
        // example, with new "abc" and repeat "xyz", only the length error is refreshed.
        return validatePasswordLength() && validateRepeatMatches() && validateNewDiffersFromOld()
    }

    private fun validateNewDiffersFromOld(): Boolean {
        // The strings are compared exactly, with no trimming: old "secret12" and new "secret12"
        // fail, while new "secret12 " passes.
        return if (oldPassword == newPassword) {
            (view!!.findViewById(R.id.input_layout_newpassword) as TextInputLayout).error =
                getString(R.string.old_password_cannot_match_new_password)
            false
        } else
            true
    }

    private fun validatePasswordLength(): Boolean {
        // isNullOrBlank rejects input made only of spaces, whatever its length. Any other value of
        // at least 7 characters switches the error off.
        if (oldPassword.isNullOrBlank() || oldPassword!!.length < minPasswordLength) {
            (view!!.findViewById(R.id.input_layout_oldpassword) as TextInputLayout).error =
                getString(R.string.passwords_minimum_length, minPasswordLength)
        } else
            (view!!.findViewById(R.id.input_layout_oldpassword) as TextInputLayout).isErrorEnabled =
                false

        // The new password follows the same rule: "pass12" (6 characters) sets the error and
        // returns false.
        return if (newPassword.isNullOrBlank() || newPassword!!.length < minPasswordLength) {
            (view!!.findViewById(R.id.input_layout_newpassword) as TextInputLayout).error =
                getString(R.string.passwords_minimum_length, minPasswordLength)
            false
        } else {
            (view!!.findViewById(R.id.input_layout_newpassword) as TextInputLayout).isErrorEnabled =
                false
            return true
        }
    }

    private fun validateRepeatMatches(): Boolean {
        // This uses plain Kotlin equality, so two nulls count as matching, while "abc1234" against
        // "abc1235" fails.
        return if (newPassword != repeatNewPassword) {
            (view!!.findViewById(R.id.input_layout_repeat_newpassword) as TextInputLayout).error =
                getString(R.string.passwords_must_match)
            false
        } else {
            (view!!.findViewById(R.id.input_layout_repeat_newpassword) as TextInputLayout).isErrorEnabled =
                false
            true
        }
    }

    private fun bindInputListeners() {
        // Clicks are not debounced, so onChangeClicked reads the fields again itself.
        disposables.add(RxView.clicks(view!!.findViewById(R.id.change_password_button) as Button)
            .subscribe { onChangeClicked(it) })
        // skip(1) drops the current text that textChanges emits on subscribe. throttleWithTimeout
        // emits only the last text after 1 s without typing, and does so on a timer thread, so
        // observeOn moves the result to the main thread before any view is touched.
        disposables.add(RxTextView.textChanges(view!!.findViewById(R.id.old_password) as EditText)
            .skip(1)
            .throttleWithTimeout(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onOldPasswordChanged(it) })
        disposables.add(RxTextView.textChanges(
            view!!.findViewById(R.id.new_password) as EditText
        )
            .skip(1)
            .throttleWithTimeout(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onNewPasswordChanged(it) })

        disposables.add(RxTextView.textChanges(view!!.findViewById(R.id.repeat_new_password) as EditText)
            .skip(1)
            .throttleWithTimeout(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onRepeatPasswordChanged(it) })
    }
}
