/*
 * Callback that accepts a Boolean and ignores it.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

object ChatFragmentBooleanCallback : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        onValue(value)
    }

    private fun onValue(value: Boolean) {
        // Do nothing
    }
}
