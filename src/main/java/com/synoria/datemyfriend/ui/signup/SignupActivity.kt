/*
 * Hosts the signup stepper and picks the step to open from flags saved in
 * `GlobalSharedPreferences`. It also reacts to connectivity changes. While the network is down, a
 * translucent overlay and an alert cover the screen; both are removed when the connection returns.
 * The connectivity subscription lives in `disposables` and is cleared in `onDestroy`.
 */
package com.synoria.datemyfriend.ui.signup

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.*
import com.synoria.datemyfriend.common.utils.AlerterHelper
import com.synoria.datemyfriend.common.utils.ConnectivityListener
import com.synoria.datemyfriend.common.utils.ConnectivityManager
import com.tapadoo.alerter.Alerter
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.signup_activity.*

class SignupActivity : AppCompatActivity(), ConnectivityManager, ConnectivityListener {

    // Holds only the connectivity listener subscription added in `onCreate`.
    private val disposables = CompositeDisposable()

    override fun networkConnectionLost() {
        // The overlay is shown together with the no-connection alert, and
        // `networkConnectionRestored` hides both.
        findViewById<View>(R.id.traslucent_background_view).isVisible = true
        AlerterHelper.showNoConnectionAlert(this)
    }

    override fun networkConnectionRestored() {
        findViewById<View>(R.id.traslucent_background_view).isVisible = false
        Alerter.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signup_activity)

        // Registers this activity as its own listener; the returned disposable is kept so
        // `onDestroy` can stop the updates.
        disposables.add(addConnectivityListener(this))

        val sharedPrefs = GlobalSharedPreferences
        val isFacebookAuth = sharedPrefs.getBoolean(IS_FACEBOOK_AUTH.value, false)
        val isUserDater = sharedPrefs.getBoolean(IS_USER_DATER.value, false)

        // The first matching branch wins, so the order matters. After the Facebook dater step
        // saves `HAS_PROFILE_PICTURE` false and `HAS_PENDING_SETTINGS` true, the second branch
        // matches first and the stepper reopens at position 1, the profile picture step.
        // `HAS_PROFILE_PICTURE` defaults to true, so a missing key does not trigger that branch.
        when {
            isFacebookAuth && !isUserDater -> stepperLayout.setAdapter(
                SignupStepAdapter(
                    this@SignupActivity.supportFragmentManager,
                    this@SignupActivity.baseContext
                )
            )

            !sharedPrefs.getBoolean(HAS_PROFILE_PICTURE.value, true) -> stepperLayout.setAdapter(
                SignupStepAdapter(
                    this@SignupActivity.supportFragmentManager,
                    this@SignupActivity.baseContext
                ), 1
            )

            // Pending settings resume daters at step 2 (dater settings) and everyone else at step 1.
            sharedPrefs.getBoolean(HAS_PENDING_SETTINGS.value, false) -> {
                if (isUserDater) {
                    stepperLayout.setAdapter(
                        SignupStepAdapter(
                            this@SignupActivity.supportFragmentManager,
                            this@SignupActivity.baseContext
                        ), 2
                    )
                } else stepperLayout.setAdapter(
                    SignupStepAdapter(
                        this@SignupActivity.supportFragmentManager,
                        this@SignupActivity.baseContext
                    ), 1
                )
            }

            else -> stepperLayout.setAdapter(
                SignupStepAdapter(
                    this@SignupActivity.supportFragmentManager,
                    this@SignupActivity.baseContext
                )
            )
        }

    }

}
