/*
 * Tells whether this calendar date lies at least 18 years before now, checking year, then month,
 * then day. Example: a year difference of 18, the same month and the same day of month returns
 * true, so the 18th birthday itself counts.
 */
package com.synoria.datemyfriend.common.extensions

import java.util.Calendar

fun Calendar.isOlder18Years(): Boolean {
    val now = Calendar.getInstance()

    if (now.get(Calendar.YEAR) - this.get(Calendar.YEAR) > 18) {
        return true
    } else if (now.get(Calendar.YEAR) - this.get(Calendar.YEAR) == 18) {
        if (now.get(Calendar.MONTH) - this.get(Calendar.MONTH) > 0) {
            return true
        } else if (now.get(Calendar.MONTH) - this.get(Calendar.MONTH) == 0 &&
            now.get(Calendar.DAY_OF_MONTH) - this.get(Calendar.DAY_OF_MONTH) >= 0) {
            return true
        }
    }
    return false
}
