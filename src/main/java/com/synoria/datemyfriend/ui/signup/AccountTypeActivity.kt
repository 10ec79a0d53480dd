/*
 * Lets the user pick an account type during signup. Each of the two buttons stores a boolean under
 * the IS_USER_DATER key, true for dater and false for wingman, and then opens YourChoiseActivity.
 * CongratulationsActivity later reads this flag to choose its description text.
 */
package com.synoria.datemyfriend.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys

class AccountTypeActivity : AppCompatActivity() {
    private fun onWingmanClicked(view: View) {
        GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_USER_DATER.value, false)
        // Commits the value set by put. Both click handlers save the flag first and navigate
        // second.
        GlobalSharedPreferences.apply()

        val nextActivityToSignup = Intent(baseContext, YourChoiseActivity::class.java)
        startActivity(nextActivityToSignup)
    }

    private fun onDaterClicked(view: View) {
        GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_USER_DATER.value, true)
        GlobalSharedPreferences.apply()

        val nextActivityToSignup = Intent(baseContext, YourChoiseActivity::class.java)
        startActivity(nextActivityToSignup)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_type_activity)

        val wingmanButton = findViewById<Button>(R.id.wingmanButton)
        // Both listeners ignore the view passed to them; the handlers differ only in the boolean
        // they store.
        wingmanButton.setOnClickListener { onWingmanClicked(it) }
        val daterButton = findViewById<Button>(R.id.daterButton)
        daterButton.setOnClickListener { onDaterClicked(it) }
    }

    override fun onStop() {
        if (!isDestroyed) super.onStop()
    }
}
