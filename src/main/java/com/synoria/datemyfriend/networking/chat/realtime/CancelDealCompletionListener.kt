/*
 * Callback pair reporting that a deal cancellation succeeded, or failed with a message.
 */
package com.synoria.datemyfriend.networking.chat.realtime

interface CancelDealCompletionListener {
    fun onCancelDealSuccess()
    fun onCancelDealError(message: String)
}
