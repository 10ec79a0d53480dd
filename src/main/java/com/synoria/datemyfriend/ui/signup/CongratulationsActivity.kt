/*
 * Final signup screen. It shows a description chosen by the IS_USER_DATER flag stored on the
 * account-type screen, and its button leads either to onboarding or to home. Where the button goes
 * depends on the HAS_BEEN_ONBOARDING preference, read when the button is clicked, with false as
 * the default.
 */
package com.synoria.datemyfriend.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.onboarding.OnBoardingActivity

class CongratulationsActivity : AppCompatActivity() {
    private fun onGetStartedClicked(view: View) {
        val hasBeenOnboarding = GlobalSharedPreferences.getBoolean(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, false)

        // A user with no stored onboarding flag counts as not onboarded, and OnBoardingActivity is
        // opened on top of the current task.
        if(!hasBeenOnboarding) {
            val nextActivityToOnBoarding = Intent(baseContext, OnBoardingActivity::class.java)
            startActivity(nextActivityToOnBoarding)
        } else {
            val nextActivityToHome = Intent(baseContext, HomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK starts home as the root of a new task, dropping
            // the signup screens so back does not return to them.
            nextActivityToHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(nextActivityToHome)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.congratulations_activity)

        // A missing flag reads as false, which selects the wingman text.
        val isUserDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
        if(isUserDater) {
            val daterDescription = findViewById<TextView>(R.id.accountTypeDescription)
            daterDescription.text = "You're set and ready to begin meeting people. You can edit your answers at any time by accessing your profile settings."
        } else {
            val wingmanDescription = findViewById<TextView>(R.id.accountTypeDescription)
            wingmanDescription.text = "You’re set, time to play matchmaker. Though you joined as a \"Wingman\" you can change your profile to \"Dater\" at any time through your settings."
        }

        val getStartedButton = findViewById<Button>(R.id.getStartedButton)
        getStartedButton.setOnClickListener { onGetStartedClicked(it) }
    }
}
