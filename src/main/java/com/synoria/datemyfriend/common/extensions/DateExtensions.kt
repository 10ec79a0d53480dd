/*
 * Returns whole years from this date to now. Now is moved back by the date's day-of-year minus
 * one, so the year difference drops by one until that day-of-year is reached. Example: date on day
 * 200, now on day 100, so now moves 199 days into the previous year.
 */
package com.synoria.datemyfriend.common.extensions

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

fun Date.getLapsedYears(): Int {
    val dateCalendar = GregorianCalendar.getInstance()
    val nowCalendar = GregorianCalendar.getInstance()
    dateCalendar.setTime(this)
    nowCalendar.setTime(Date())
    nowCalendar.add(Calendar.DAY_OF_YEAR,
        1 - dateCalendar.get(
            Calendar.DAY_OF_YEAR))
    return nowCalendar.get(Calendar.YEAR) - dateCalendar.get(Calendar.YEAR)
}
