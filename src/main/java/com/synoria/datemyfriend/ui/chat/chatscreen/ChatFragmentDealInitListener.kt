/*
 * Turns a click in the deal-initiation dialog into a deal request on the fragment, but only when
 * the click is on the positive button.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

import android.content.DialogInterface

class ChatFragmentDealInitListener(private val fragment: ChatFragment) : (Int) -> Unit {
    override operator fun invoke(which: Int) {
        onPositiveClick(which)
    }

    private fun onPositiveClick(which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.sendDealRequest()
        }
    }
}
