// Stand-in for the datetimepicker preference library (not served here): the date dialog of a DatePickerPreference.
package com.takisoft.fix.support.v7.preference;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Calendar;

public class DatePickerPreferenceDialogFragmentCompat extends DialogFragment {

    public DatePickerPreferenceDialogFragmentCompat() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog always opens at today's date and ignores the preference's stored date, while
        // the library's dialog starts from that date.
        Calendar now = Calendar.getInstance();
        return new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            Preference preference = findPreference();
            if (preference instanceof DatePickerPreference) ((DatePickerPreference) preference).setDate(year, month, day);
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    /** The preference named by the "key" argument, in the target fragment or one of its children. */
    @SuppressWarnings("deprecation")
    private Preference findPreference() {
        String key = getArguments() != null ? getArguments().getString("key") : null;
        Fragment target = getTargetFragment();
        if (key == null || target == null) return null;
        if (target instanceof PreferenceFragmentCompat) return ((PreferenceFragmentCompat) target).findPreference(key);
        for (Fragment child : target.getChildFragmentManager().getFragments()) {
            if (child instanceof PreferenceFragmentCompat) {
                Preference p = ((PreferenceFragmentCompat) child).findPreference(key);
                if (p != null) return p;
            }
        }
        return null;
    }
}
