// Stand-in for the SpinnerDatePicker library (not served here): month / day / year number spinners.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends LinearLayout {
    private final NumberPicker month;
    private final NumberPicker day;
    private final NumberPicker year;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        month = new NumberPicker(context);
        month.setMinValue(0);
        month.setMaxValue(11);
        month.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        day = new NumberPicker(context);
        day.setMinValue(1);
        year = new NumberPicker(context);
        year.setMinValue(1900);
        year.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        // Spinners are always in month, day, year order; the library orders them by the locale's
        // date format.
        for (NumberPicker p : new NumberPicker[]{month, day, year}) {
            p.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        NumberPicker.OnValueChangeListener fixDays = (picker, oldVal, newVal) -> updateDays();
        month.setOnValueChangedListener(fixDays);
        year.setOnValueChangedListener(fixDays);
    }

    public void init(int y, int monthOfYear, int dayOfMonth) {
        year.setMaxValue(Math.max(year.getMaxValue(), y));
        year.setMinValue(Math.min(year.getMinValue(), y));
        year.setValue(y);
        month.setValue(monthOfYear);
        updateDays();
        day.setValue(dayOfMonth);
    }

    private void updateDays() {
        int days = new GregorianCalendar(year.getValue(), month.getValue(), 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        day.setMaxValue(days);
    }

    public int getYear() {
        return year.getValue();
    }

    public int getMonth() {
        return month.getValue();
    }

    public int getDayOfMonth() {
        return day.getValue();
    }
}
