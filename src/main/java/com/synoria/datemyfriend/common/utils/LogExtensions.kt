package com.synoria.datemyfriend.common.utils

import android.util.Log

/**
 * Logs at debug level with this string as the tag, e.g. TAG.debug { "uploaded $id" }. The message
 * is built only when the call runs.
 */
fun String.debug(message: () -> Any?) {
    Log.d(this, message().toString())
}
