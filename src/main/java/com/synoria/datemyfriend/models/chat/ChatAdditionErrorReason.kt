package com.synoria.datemyfriend.models.chat

import com.synoria.datemyfriend.common.utils.Constants

enum class ChatAdditionErrorReason(val value: String) {
    CHAT_NOT_EXIST(Constants.CHAT_NOT_EXIST),
    CHAT_FULL(Constants.CHAT_FULL),
    MEMBER_EXISTS(Constants.MEMBER_EXISTS),
    UNKNOWN_ERROR(Constants.UNKNOWN_ERROR),
    CHAT_DISABLED(Constants.CHAT_DISABLED);

    companion object {
        /**
         * Returns Enum<*> because unmatched strings fall through to ChatType.valueOf, so the
         * result may be a ChatType rather than this enum.
         */
        fun fromString(value: String): Enum<*> = when (value) {
            Constants.CHAT_NOT_EXIST -> CHAT_NOT_EXIST
            Constants.CHAT_FULL -> CHAT_FULL
            Constants.MEMBER_EXISTS -> MEMBER_EXISTS
            Constants.CHAT_DISABLED-> CHAT_DISABLED
            Constants.UNKNOWN_ERROR -> UNKNOWN_ERROR

            else -> {
                ChatType.valueOf(value)
            }
        }

    }
}
