// Stand-in for the datetimepicker preference library (not served here): a preference holding a date as "M/d/yyyy".
package com.takisoft.fix.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DatePickerPreference extends DialogPreference {

    public DatePickerPreference(Context context) {
        super(context);
    }

    public DatePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores and shows the picked date; month is zero-based as in Calendar. */
    public void setDate(int year, int month, int dayOfMonth) {
        String date = (month + 1) + "/" + dayOfMonth + "/" + year;
        if (callChangeListener(date)) {
            persistString(date);
            setSummary(date);
        }
    }
}
