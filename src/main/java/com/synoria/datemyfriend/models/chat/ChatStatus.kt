/*
 * Chat status enum with one value string per constant, read by Gson through the annotation labels
 * and by fromString through those values.
 */
package com.synoria.datemyfriend.models.chat

import com.synoria.datemyfriend.common.utils.Constants
import com.google.gson.annotations.SerializedName

/**
 * Gson uses the SerializedName labels, not value or the constant names; each label equals value.
 */
enum class ChatStatus(val value: String) {
    @SerializedName("Active")
    ENABLED(Constants.CHAT_STATUS_ENABLED),

    @SerializedName("Inactive")
    DISABLED(Constants.CHAT_STATUS_DISABLED),

    @SerializedName("Rejected")
    REJECTED(Constants.CHAT_STATUS_REJECTED),

    @SerializedName("Blocked")
    BLOCKED(Constants.CHAT_STATUS_BLOCKED),

    @SerializedName("PendingMessage")
    PENDING_MESSAGE(Constants.CHAT_STATUS_PENDING_MESSAGE),

    @SerializedName("Deleted")
    DELETED(Constants.CHAT_STATUS_DELETED)
    ;

    companion object {
        /**
         * Tries each Constants value in turn. A string matching none falls to valueOf, which
         * accepts an exact constant name such as BLOCKED and otherwise throws
         * IllegalArgumentException, so unknown statuses never map to a default.
         */
        fun fromString(value: String): ChatStatus {
            return when (value) {
                Constants.CHAT_STATUS_ENABLED -> ENABLED
                Constants.CHAT_STATUS_DISABLED -> DISABLED
                Constants.CHAT_STATUS_REJECTED -> REJECTED
                Constants.CHAT_STATUS_BLOCKED -> BLOCKED
                Constants.CHAT_STATUS_PENDING_MESSAGE -> PENDING_MESSAGE
                Constants.CHAT_STATUS_DELETED -> DELETED
                else -> ChatStatus.valueOf(value)
            }
        }
    }
}
