/*
 * Turns message timestamps in milliseconds into short labels. A time today gives "HH:mm", the
 * previous day gives a localized "yesterday", two to six days back gives a weekday name, and seven
 * or more gives a locale default date. getDateFormatMessage is the entry point: it counts days
 * with daysBeforeToday and then dispatches to one format method. The weekday path formats the date
 * to a "dd/MM/yyyy" string and parses it back. The context is used only for string resources.
 */
package com.synoria.datemyfriend.ui.util

import android.content.Context
import com.synoria.datemyfriend.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class DMFDateFormat(private val context: Context) {

    /**
     * Example: a message at 18:00 two days ago is 30 hours before today's midnight, 1.25 days,
     * which rounds up to 2.
     */
    fun daysBeforeToday(date: Date): Int {
        val time = date.time
        val calendar = GregorianCalendar()
        // Clearing the time fields of the current moment gives today's local midnight as the
        // reference point.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.timeInMillis
        // 86400000 ms is one day. Rounding up counts from today's midnight: any time yesterday
        // gives 1, and times today (or later) give 0 or less.
        return Math.ceil((today - time) / 86400000.0).toInt()
    }

    /**
     * The date is not used; the label is the same for any time on that day.
     */
    fun formatOneDayDifference(date: Date): String {
        return context.getString(R.string.yesterday_word)
    }

    /**
     * Uses the DEFAULT date style of the device's default locale.
     */
    fun formatOverSevenDaysDifference(date: Date): String {
        val sdf = DateFormat.getDateInstance(DateFormat.DEFAULT)
        return sdf.format(date)
    }

    fun formatSixDaysDifference(date: String): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        // SimpleDateFormat.parse throws ParseException if the string does not follow the
        // dd/MM/yyyy pattern.
        calendar.time = sdf.parse(date)
        // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7, and each branch maps one of
        // these to a localized word.
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            1 -> context.getString(R.string.sunday_word)
            2 -> context.getString(R.string.monday_word)
            3 -> context.getString(R.string.tuesday_word)
            4 -> context.getString(R.string.wednesday_word)
            5 -> context.getString(R.string.thursday_word)
            6 -> context.getString(R.string.friday_word)
            7 -> context.getString(R.string.saturday_word)
            else -> {
                date
            }
        }

    }

    /**
     * Gives 24-hour hours and minutes, e.g. "09:05".
     */
    fun formatWithoutDifference(date: Date): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(date)
    }

    fun getDateFormatMessage(messageDateAsUnixTimestamp: Long): String {
        // Long.MIN_VALUE stands for "no timestamp" and gives an empty label.
        if(messageDateAsUnixTimestamp == Long.MIN_VALUE) return ""
        // Messages are stamped in milliseconds (Date().time, ServerValue.TIMESTAMP).
        val date = Date(messageDateAsUnixTimestamp)
        val daysBefore = daysBeforeToday(date)
        // A day count of 0 or less means today or a future time, so only the clock time is shown.
        return if( daysBefore <= 0){
            formatWithoutDifference(date)
        }
        else if (daysBefore == 1){
            formatOneDayDifference(date)
        }

        else if(daysBefore < 7){
            // This pattern must match the one formatSixDaysDifference parses with.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
            val sevenDayDate = simpleDateFormat.format(date)
            formatSixDaysDifference(sevenDayDate)
        }

        else{
            // Seven or more days back falls through to the full date.
            formatOverSevenDaysDifference(date)
        }
    }

}
