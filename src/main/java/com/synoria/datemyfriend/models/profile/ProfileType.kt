/*
 * Profile kinds, each carrying its string from Constants; fromString maps such a string back to
 * its kind.
 */
package com.synoria.datemyfriend.models.profile

import com.synoria.datemyfriend.common.utils.Constants

enum class ProfileType(val value: String) {
    OWN(Constants.PROFILE_TYPE_OWN),
    FRIEND(Constants.PROFILE_TYPE_FRIEND),
    MATCH(Constants.PROFILE_TYPE_MATCH),
    FRIEND_MATCH(Constants.PROFILE_TYPE_FRIEND_MATCH),
    READ_ONLY(Constants.PROFILE_TYPE_READ_ONLY);

    companion object {
        /**
         * The Constants strings are checked first. Any other string falls back to valueOf, which
         * matches entry names exactly and throws IllegalArgumentException when nothing matches.
         */
        fun fromString(value: String): ProfileType {
            return when (value) {
                Constants.PROFILE_TYPE_OWN -> OWN
                Constants.PROFILE_TYPE_FRIEND -> FRIEND
                Constants.PROFILE_TYPE_MATCH -> MATCH
                Constants.PROFILE_TYPE_FRIEND_MATCH -> FRIEND_MATCH
                Constants.PROFILE_TYPE_READ_ONLY -> READ_ONLY
                else -> ProfileType.valueOf(value)
            }
        }
    }
}
