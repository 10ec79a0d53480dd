/*
 * Casts the new value to String for the summary; a non-String throws, otherwise returning true
 * accepts it.
 */
package com.synoria.datemyfriend.ui.profile

import androidx.preference.Preference

object ValueSummaryUpdater : Function2<Preference, Any, Boolean> {
    override fun invoke(preference: Preference, newValue: Any): Boolean {
        preference.summary = newValue as String
        return true
    }
}
