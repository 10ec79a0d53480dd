package com.synoria.datemyfriend.ui.chat.chatscreen

/**
 * A stateless singleton that discards the Boolean result for callers that require a callback.
 */
object ChatFragmentBooleanCallback : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) {
        onValue(p1)
    }

    private fun onValue(boolean: Boolean) {
        // Do nothing
    }
}
