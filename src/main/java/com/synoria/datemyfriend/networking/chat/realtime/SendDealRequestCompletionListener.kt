/*
 * Callback pair reporting that a deal request was sent, or failed with a message.
 */
package com.synoria.datemyfriend.networking.chat.realtime

interface SendDealRequestCompletionListener {
    fun onSendDealRequestSuccess()
    fun onSendDealRequestError(message: String)
}
