package com.synoria.datemyfriend.common.utils

object StringCapitalizer {

    /**
     * Upper-cases the first character only, e.g. "anna maria" gives "Anna maria". "" stays "".
     */
    fun capitalize(text: String): String =
        if (text.isEmpty()) text else text.substring(0, 1).uppercase() + text.substring(1)
}
