package com.synoria.datemyfriend.ui.chat.chatscreen

/**
 * A stateless singleton that ignores both values, including a null error.
 */
object ChatFragmentBadgeCallback: (String?, Boolean) -> Unit {
    override operator fun invoke(error: String?, success: Boolean) {
        onResult(error, success)
    }

    private fun onResult(error: String?, success: Boolean) {
        // Do nothing
    }
}
