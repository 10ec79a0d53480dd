/*
 * Callback for a save that turns dater status off. It ends the saving state, then either applies
 * the change locally and restarts, or shows an error.
 */
package com.synoria.datemyfriend.ui.profile

import android.widget.Toast
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.restartApp

class DaterDisabledSaveHandler(private val fragment: EditProfileBaseFragment) :
    Function2<String?, Boolean, Unit> {
    override operator fun invoke(msg: String?, success: Boolean) {
        if (success) {
            fragment.settingsListener?.onSettingsSaved()
            fragment.updateDaterStatusLocally(false)
            fragment.restartApp()
        } else {
            // The listener is called on failure too, so any saving indicator tied to it is cleared
            // either way.
            fragment.settingsListener?.onSettingsSaved()
            Toast.makeText(fragment.context, fragment.getString(R.string.generic_error_message), Toast.LENGTH_LONG).show()
        }
    }
}
