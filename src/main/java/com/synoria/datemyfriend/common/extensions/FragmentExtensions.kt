package com.synoria.datemyfriend.common.extensions

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.login.logout
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.synoria.datemyfriend.ui.chat.dater.DaterChatPresenter
import com.synoria.datemyfriend.ui.chat.friends.FriendsChatPresenter
import com.synoria.datemyfriend.ui.chat.wingmen.WingmenChatPresenter
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * Retrieves a string from a string resource ID through the App singleton instead of the
 * fragment's context, which may not be attached.
 * @param resId string resource Id
 * @return a string.
 */
fun Fragment.getStringContextSafe(@StringRes resId: Int): CharSequence {
    // App.instance is used so this works even when the fragment is detached and has no context.
    return App.instance.getString(resId)
}

fun Fragment.goBack() {
    activity?.onBackPressed()
}


/**
 * Perform logout by sending a request to the server. On success the user is logged out
 * and any local data found inside the application is cleared.
 */
fun Fragment.logUserOut(firebaseRepository: AuthFirebaseRepository, sharedPreferences: SharedPreferences) {
    // The token is read before the request so the same value is sent to the server.
    val deviceToken = PushNotificationHandler.instance.deviceToken
    // Chat listeners are stopped before the request and are not restarted if logout fails.
    FriendsChatPresenter.stopListeners()
    DaterChatPresenter.stopListeners()
    WingmenChatPresenter.stopListeners()

    // The request runs on the io scheduler. Results come back on the main thread because the
    // success path starts an activity.
    ApiClient.logout(deviceToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The fragment may have been detached meanwhile; the success handler then opens
                // the login screen from the application.
                onLogoutSuccess(
                        sharedPreferences, firebaseRepository, this, it)
            }, {
                onLogoutError(it)
            })
}

private fun onLogoutSuccess(
        sharedPreferences: SharedPreferences,
        firebaseRepository: AuthFirebaseRepository,
        fragment: Fragment,
        response: Response<Void>
) {
    // Delete all of the saved data
    with(GlobalSharedPreferences) {
        // Store values of preference that should persist after logout
        val tutorialFriendsCompleted = getBoolean(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value, false)
        // Tutorial flags are read before clear() so they survive logout. The other two tutorial
        // keys are not kept.
        val tutorialFieldCompleted = getBoolean(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, false)
        val tutorialFavoritesCompleted = getBoolean(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value, false)
        // Clear all of the preferences
        clear()
        // On logout we set to true the showcase onboarding preferences
        put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, true)
        // Only the onboarding flag and these three tutorial flags are written back after the
        // clear.
        put(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, tutorialFieldCompleted)
        put(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value, tutorialFriendsCompleted)
        put(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value, tutorialFavoritesCompleted)
        commit()
        apply()

        // The injected preferences are wiped completely, with nothing kept.
        sharedPreferences.edit().clear().commit()
    }
    // Firebase sign-out happens only after local data is cleared.
    firebaseRepository.logUserOut()

    // Open login activity and close all of the other ones under this task
    (fragment.activity ?: App.instance).startActivity(Intent(App.instance, MainLoginActivity::class.java)
            .apply {
                // CLEAR_TASK needs NEW_TASK. Together they remove the logged-in screens from the
                // back stack.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK)
            })
}

/**
 * On failure nothing is cleared and no navigation happens.
 */
private fun onLogoutError(e: Throwable) {
}

/**
 * Recreates the entire application.
 */
fun Fragment.restartApp() {
    ProcessPhoenix.triggerRebirth(activity?.applicationContext)
}

/**
 *
 * @param title String to be used as the title of an aler dialog.
 * @param message String to be used as the message of an aler dialog.
 * @param hasCancelButton indicates if a dialog with a cancel button has to be used.
 * @param listener lambda to be used when an action takes place.
 */
fun Fragment.showAlertDialog(title: CharSequence, message: CharSequence, hasCancelButton: Boolean = false,
                             listener: DialogInterface.OnClickListener? = null) {

    // The dialog is shown as soon as it is built. OK calls the listener, if one is given.
    AlertDialog.Builder(context)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setMessage(message).apply {
                if (hasCancelButton) {
                    // Cancel has no listener, so it only dismisses the dialog.
                    setNegativeButton(android.R.string.cancel, null)
                }
                show()
            }
}
