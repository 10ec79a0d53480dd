/*
 * Shows the new value as the preference summary and returns true so the change is kept.
 */
package com.synoria.datemyfriend.ui.profile

import androidx.preference.Preference

object SummaryUpdater : Function2<Preference, Any, Boolean> {
    override fun invoke(preference: Preference, newValue: Any): Boolean {
        preference.summary = newValue as String
        return true
    }
}
