package com.synoria.datemyfriend.common.extensions

import java.util.regex.Pattern

/**
 * "5.11" becomes "5'11''", and the one-character "6" becomes "6'0''".
 */
internal fun String.heightToPickerFormat(): String {
    val height = replace(".", "'")

    return if (height.length == 1) {
        "$height'0''"
    } else {
        "$height''"
    }
}

fun String.isValidEmail(): Boolean {
    val expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/**
 * A valid username should:
 * - Have more than one word
 * - Don't have spaces in any of the words
 */
fun String.isValidUsername(): Boolean {
    // Splitting on single spaces turns double, leading or trailing spaces into empty words. So
    // "Ann Lee" passes and "Ann  Lee" fails.
    val words = this.split(" ")
    val bannedWords = words.filter { it == "" }
    if (words.size < 2 || bannedWords.any()) {
        return false
    }
    return true
}
