/*
 * Callback contract reporting an add-value outcome: success, or an error message.
 */
package com.synoria.datemyfriend.networking.chat

interface AddValueCompletionListener {
    fun onAddValueSuccess()
    fun onAddValueError(message: String)
}
