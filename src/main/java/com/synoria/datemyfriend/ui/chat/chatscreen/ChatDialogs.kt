/*
 * Shows the chat screen's deal dialogs and passes each button click back to the caller. Each
 * public method builds and shows an AlertDialog from string and icon resources. The button lambdas
 * hand the clicked button id, or nothing, to private handlers, and those call the callback the
 * caller supplied. Callers tell the buttons apart by comparing the Int with the DialogInterface
 * button constants.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.synoria.datemyfriend.R

class ChatDialogs {
    companion object {
        /**
         * Yes and No both report through onComplete, so the caller gets BUTTON_POSITIVE (-1) or
         * BUTTON_NEGATIVE (-2) and must check which one it is; closing the dialog with back or an
         * outside touch calls neither.
         */
        fun displayDealInitMessage(context: Context, onComplete: (Int) -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.close_deal_title))
                .setIcon(R.drawable.deal_icon)
                .setMessage(context.getString(R.string.close_deal_message))
                .setPositiveButton(context.getString(R.string.dialog_response_yes)) { dialog, which ->
                    onDealInitPositive(onComplete, dialog, which)
                }
                .setNegativeButton(context.getString(R.string.dialog_response_no)) { dialog, which ->
                    onDealInitNegative(onComplete, dialog, which)
                }
                .show()
        }

        private fun onDealInitPositive(onComplete: (Int) -> Unit, dialog: DialogInterface, which: Int) {
            onComplete(which)
        }

        private fun onDealInitNegative(onComplete: (Int) -> Unit, dialog: DialogInterface, which: Int) {
            onComplete(which)
        }


        /**
         * Offers Yes and Cancel, and Cancel is the neutral button, so onComplete gets
         * BUTTON_NEUTRAL (-3) rather than BUTTON_NEGATIVE for a refusal.
         */
        fun displayDealReceivedMessage(context: Context, onComplete: (Int) -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.deal_request_title))
                .setIcon(R.drawable.deal_icon)
                .setMessage(context.getString(R.string.deal_received_message))
                .setPositiveButton(context.getString(R.string.dialog_response_yes)) { dialog, which ->
                    onDealReceivedPositive(onComplete, dialog, which)
                }
                .setNeutralButton(context.getString(R.string.dialog_response_cancel)) { dialog, which ->
                    onDealReceivedNeutral(onComplete, dialog, which)
                }
                .show()
        }

        private fun onDealReceivedPositive(onComplete: (Int) -> Unit, dialog: DialogInterface, which: Int) {
            onComplete(which)
        }

        private fun onDealReceivedNeutral(onComplete: (Int) -> Unit, dialog: DialogInterface, which: Int) {
            onComplete(which)
        }

        /**
         * Overload with no callback: OK only closes the dialog, because onDealSentAcknowledged has
         * an empty body.
         */
        fun displayDealSentMessage(context: Context) {

            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.deal_request_title))
                .setIcon(R.drawable.deal_icon)
                .setMessage(context.getString(R.string.deal_request_sent_message))
                .setPositiveButton(context.getString(R.string.dialog_response_ok)) { dialog, which ->
                    onDealSentAcknowledged(dialog, which)
                }
                .show()
        }

        /**
         * Shows the same dialog as the overload above, but OK also runs onComplete, which takes no
         * arguments, so the button id does not reach the caller.
         */
        fun displayDealSentMessage(context: Context, onComplete: () -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.deal_request_title))
                .setIcon(R.drawable.deal_icon)
                .setMessage(context.getString(R.string.deal_request_sent_message))
                .setPositiveButton(context.getString(R.string.dialog_response_ok)) { dialog, which ->
                    onDealSentComplete(onComplete, dialog, which)
                }
                .show()
        }


        private fun onDealSentComplete(
            onComplete: () -> Unit,
            dialog: DialogInterface,
            which: Int
        ) {
            onComplete()
        }

        private fun onDealSentAcknowledged(dialog: DialogInterface, which: Int) {}
    }
}
