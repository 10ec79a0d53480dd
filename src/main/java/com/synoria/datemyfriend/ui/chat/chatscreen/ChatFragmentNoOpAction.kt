/*
 * Callback that takes no arguments and does nothing.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

object ChatFragmentNoOpAction : () -> Unit {
    override operator fun invoke() {
        // Do nothing
    }
}
