/*
 * Enum of reasons a chat addition can fail, each holding a string taken from Constants, so that
 * fromString can turn a received string back into its constant.
 */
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
         * Any other string gives UNKNOWN_ERROR.
         */
        fun fromString(value: String): ChatAdditionErrorReason = when (value) {
            // The when branch compares with equals, so a match must be exact and case-sensitive;
            // any other text falls through to UNKNOWN_ERROR.
            Constants.CHAT_NOT_EXIST -> CHAT_NOT_EXIST
            Constants.CHAT_FULL -> CHAT_FULL
            Constants.MEMBER_EXISTS -> MEMBER_EXISTS
            Constants.CHAT_DISABLED-> CHAT_DISABLED
            Constants.UNKNOWN_ERROR -> UNKNOWN_ERROR

            else -> {
                UNKNOWN_ERROR
            }
        }

    }
}
