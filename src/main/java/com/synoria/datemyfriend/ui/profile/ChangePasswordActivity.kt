/*
 * Hosts the change-password screen: takes the account id from the launching intent's extras and,
 * only when it is present, places a ChangePasswordFragment for that account into the container
 * under a fixed tag.
 */
package com.synoria.datemyfriend.ui.profile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Constants

class ChangePasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val extras = intent.extras
        val accountId = extras?.getString(Constants.INTENT_EXTRA_ACCOUNT_ID)

        // Without the extra, no fragment is added and the container stays empty.
        val fragment = if (accountId != null)
            ChangePasswordFragment.newInstance(accountId)
        else
            null

        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.change_password_container, fragment, Constants.CHANGE_PASSWORD_FRAGMENT_NAME)
                    .commit()
        }
    }
}
