package com.synoria.datemyfriend.ui.chat.chatscreen

/**
 * A stateless singleton that ignores both values, including a null string.
 */
object ChatFragmentStringBoolCallback: (String?, Boolean) -> Unit {
    override operator fun invoke(p1: String?, p2: Boolean) {
        onResult(p1, p2)
    }

    private fun onResult(string: String?, boolean: Boolean) {
        // Do nothing
    }
}
