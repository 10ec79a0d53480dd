/*
 * Holds app-wide fixed values in a companion object. These are date formats, a regex for checking
 * date strings, database reference names, chat status and type names, and profile type names. It
 * also holds user-facing chat error messages, fragment names, and keys for extras, parameters and
 * shared preferences.
 */
package com.synoria.datemyfriend.common.utils

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.text.Regex

class Constants {

    companion object {
        /**
         * T and Z are quoted, so Z is matched as a plain letter and no zone offset is parsed.
         * Times are read in the formatter's own time zone, which by default is the device's.
         */
        val DEFAULT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        val FACEBOOK_DATE_FORMAT = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        /**
         * Matches two digits, slash, two digits, slash, four digits, the same layout as
         * FACEBOOK_DATE_FORMAT. It checks only digit counts, not month or day ranges.
         */
        val FACEBOOK_DATE_FORMAT_REGEX = Regex("\\d{2}/\\d{2}/\\d{4}")

        val HELP_FRAGMENT_NAME = "help"

        val FIREBASE_REF_BADGES = "badges"
        val FIREBASE_REF_PRIVATE_CHAT_MESSAGES = "private_chat_messages"
        val FIREBASE_REF_CHAT_MESSAGES = "chat_messages"
        val FIREBASE_REF_USERS = "users"
        val FIREBASE_REF_CHATS = "chats"
        val FIREBASE_REF_CHAT_TYPE = "type"
        val FIREBASE_REF_USER_CHATS = "user_chats"
        val FIREBASE_REF_PRIVATE_USER_CHATS = "user_private_chats"
        val FIREBASE_REF_PRIVATE_CHATS = "private_chats"
        val FIREBASE_REF_STATUS = "status"
        val FIREBASE_REF_LIVE_CHATS = "live_chat"
        val FIREBASE_REF_ACTIVE_MEMBERS = "active_members"
        val FIREBASE_REF_CHAT_MEMBERS = "chat_members"
        val FIREBASE_REF_BLOCKING = "blocking"

        /**
         * Chat status names as stored values: the enabled and disabled constants hold the strings
         * Active and Inactive, not Enabled and Disabled.
         */
        val CHAT_STATUS_ENABLED = "Active"
        val CHAT_STATUS_REJECTED = "Rejected"
        val CHAT_STATUS_BLOCKED = "Blocked"
        val CHAT_STATUS_DISABLED = "Inactive"
        val CHAT_STATUS_PENDING_MESSAGE = "PendingMessage"
        val CHAT_STATUS_DELETED = "Deleted"

        val CHAT_TYPE_DATERS = "daters"
        val CHAT_TYPE_GROUP = "group"
        val CHAT_TYPE_FRIEND = "friend"

        val PROFILE_TYPE_OWN = ""
        val PROFILE_TYPE_FRIEND = "friend"
        val PROFILE_TYPE_MATCH = "match"
        val PROFILE_TYPE_FRIEND_MATCH = "friend_match"
        val PROFILE_TYPE_READ_ONLY = "read"

        val CHAT_NOT_EXIST = "The chat you are trying to join does not longer exists"
        val CHAT_FULL = "The chat is full"
        val MEMBER_EXISTS = "You are already part of this chat"
        val UNKNOWN_ERROR = "Unkown error"
        val CHAT_DISABLED = "You have no authorization to access or join the selected chat"

        val WINGMEN_FRAGMENT_NAME = "wingmen"
        val CHAT_FRAGMENT_NAME = "chat"
        val HELP_SECTION_EXTRA_NAME = "name"
        val REPORT_OTHER_FRAGMENT_NAME = "report_other"
        val EDIT_PROFILE_FRAGMENT_NAME = "EditProfile"
        val FAVORITES_FRAGMENT_NAME = "favorites"
        val FAVORITE_FOR_FRIENDS_FRAGMENT_NAME = "favoriteForFriends"
        val CHANGE_PASSWORD_FRAGMENT_NAME = "change_password"

        val PARAM_USER_ID = "param_user_id"

        val SHARED_PREFERENCES_NAME = "com.synoria.datemyfriend_preferences"
        val INTENT_EXTRA_ACCOUNT_ID = "accountId"

    }

}
