/*
 * Callback pair reporting that a delete succeeded, or failed with a message.
 */
package com.synoria.datemyfriend.networking.chat.realtime

interface DeleteCompletionListener {
    fun onDeleteSuccess()
    fun onDeleteError(message: String)
}
