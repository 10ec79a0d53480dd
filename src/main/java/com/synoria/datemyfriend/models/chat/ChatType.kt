/*
 * Chat type enum that Gson reads and writes as group, daters or friend, and that fromString
 * resolves from Constants values.
 */
package com.synoria.datemyfriend.models.chat

import com.synoria.datemyfriend.common.utils.Constants
import com.google.gson.annotations.SerializedName

enum class ChatType(val value: String) {
    @SerializedName("group")
    GROUP(Constants.CHAT_TYPE_GROUP),

    @SerializedName("daters")
    DATERS(Constants.CHAT_TYPE_DATERS),

    @SerializedName("friend")
    FRIEND(Constants.CHAT_TYPE_FRIEND);

    companion object {
        /**
         * Same lookup as ChatStatus.fromString: Constants values first, then exact enum names such
         * as DATERS, else IllegalArgumentException.
         */
        fun fromString(value: String): ChatType {
            return when (value) {
                Constants.CHAT_TYPE_GROUP -> GROUP
                Constants.CHAT_TYPE_FRIEND -> FRIEND
                Constants.CHAT_TYPE_DATERS -> DATERS
                else -> ChatType.valueOf(value)
            }
        }
    }
}
