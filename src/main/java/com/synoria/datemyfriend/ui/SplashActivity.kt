/*
 * Shows a full-screen splash, then after a delay routes the user to home, login or signup, based
 * on flags stored in GlobalSharedPreferences. onCreate posts navigateOnLaunch on a main-thread
 * Handler. navigateOnLaunch either starts the target activity at once or, for a dater with pending
 * settings, fetches the settings and hands off to launchWithSettings or onSettingsError. onDestroy
 * tears down both the pending callback and the settings subscription, so a destroyed splash never
 * navigates. Every branch ends by finishing the splash.
 */
package com.synoria.datemyfriend.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PENDING_SETTINGS
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PROFILE_PICTURE
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.IS_USER_DATER
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.TOKEN
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import com.synoria.datemyfriend.ui.signup.SignupActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SplashActivity : AppCompatActivity() {
    /**
     * Read only once, in onCreate, when the navigation is posted, so changing it later does not
     * reschedule anything.
     */
    internal var SPLASH_TIME_OUT = 2000

    private var settingsSubscription: Disposable? = null
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.splash)

        // Navigation runs once, SPLASH_TIME_OUT milliseconds (2000 by default) after creation,
        // unless the splash is destroyed first.
        handler.postDelayed({
            navigateOnLaunch(this)
        }, SPLASH_TIME_OUT.toLong())
    }

    override fun onDestroy() {
        // A null token removes every pending callback on this handler, including the delayed
        // navigation.
        handler.removeCallbacksAndMessages(null)
        // Disposing stops the settings callbacks from starting activities or showing a Toast on a
        // destroyed splash.
        settingsSubscription?.dispose()
        super.onDestroy()
    }

    private fun navigateOnLaunch(activity: SplashActivity) {
        val isDater = GlobalSharedPreferences.getBoolean(IS_USER_DATER.value, false)
        // The missing-flag default is true, so with no stored flags at all (picture true, pending
        // false, token empty) the user goes to login.
        val hasProfilePicture = GlobalSharedPreferences.getBoolean(HAS_PROFILE_PICTURE.value, true)
        val hasPendingSettings = GlobalSharedPreferences.getBoolean(HAS_PENDING_SETTINGS.value, false)

        if (hasProfilePicture && !hasPendingSettings) {
            val token = GlobalSharedPreferences.getString(TOKEN.value, "")

            // Both a non-empty stored token and a signed-in Firebase user are required; if either
            // is missing, the user goes to login.
            if (token != "" && App.firebaseAuthInstance().currentUser != null) {
                activity
                    .startActivity(
                        Intent(
                            activity.baseContext,
                            HomeActivity::class.java
                        )
                    )
                activity.finish()
            } else {
                // Go to Login
                activity.startActivity(Intent(activity, MainLoginActivity::class.java))
                activity.finish()
            }
        } else {
            // Reached when the profile picture flag is false or settings are pending.
            val intent = Intent(
                activity.baseContext,
                SignupActivity::class.java
            )
            // Only daters fetch settings first; for example, pending settings with isDater false
            // go straight to signup without the settings extra.
            if (hasPendingSettings && isDater) {
                // here get settings, and pass them
                val profileID = GlobalSharedPreferences.getString(ACCOUNT_PROFILE_ID.value, "")
                // Work runs on the io scheduler, while results arrive on the main thread so the
                // callbacks can start activities and show a Toast; the Disposable is kept for
                // onDestroy.
                activity.settingsSubscription =
                    ApiClient.getDaterSettings(profileID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ model: SettingsModel? -> launchWithSettings(activity, intent, model) }
                        ) { error: Throwable -> onSettingsError(activity, error) }
            } else {
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    private fun launchWithSettings(activity: SplashActivity, intent: Intent, model: SettingsModel?) {
        // The model may be null here and is passed under the "settings" key either way.
        intent.putExtra("settings", model)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun onSettingsError(activity: SplashActivity, error: Throwable) {
        val apiError = ApiErrorModel(error)
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show()
        // On error the splash finishes without starting another activity, so only the Toast is
        // shown.
        activity.finish()
    }
}
