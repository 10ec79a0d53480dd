/*
 * Names the keys for values kept in the app's shared preferences; callers pass value, not the
 * constant name, to GlobalSharedPreferences.
 */
package com.synoria.datemyfriend.common.persistence

/**
 * value is the stored key itself, so renaming a constant is harmless, but editing a string leaves
 * previously saved data under the old key.
 */
enum class GlobalPersistenceKeys(val value: String) {
    TOKEN("token"),
    REFRESH_TOKEN("refreshToken"),
    ACCOUNT_PROFILE_ID("accountProfileId"),
    ACCOUNT_ID("accountId"),
    USER_FIRST_NAME("firstName"),
    USER_FULL_NAME("fullName"),
    USER_EMAIL("email"),
    USER_PASSWORD("pass"),
    USER_BIRTHDATE("birthdate"),
    IS_USER_DATER("isDater"),
    HAS_PROFILE_PICTURE("hasProfilePicture"),
    HAS_PENDING_SETTINGS("hasPendingSettings"),
    DEVICE_NOTIFICATION_TOKEN("deviceNotificationToken"),
    USER_AVATAR("userAvatar"),
    FIREBASE_PASSWORD("firPass"),
    FIREBASE_UID("firUID"),
    FIREBASE_TOKEN("firToken"),
    FIREBASE_USER_DISPLAY_NAME("firUserName"),
    FACEBOOK_ID("facebookId"),
    IS_FACEBOOK_AUTH("isFacebookAuth"),
    INVITED_BY("invitedBy"),
    AFTER_SIGNUP("afterSignUp"),
    NOTIFICATION_INACTIVE_APP("notificationInactiveApp"),
    PROFILE_PICTURE_THUMBNAIL_URL("profilePictureThumbnailUrl"),
    PROFILE_PICTURE_W100_URL("profilePictureW100Url"),
    SETTINGS("settings"),
    USER_PROFILE("userProfile"),
    CHATS_BADGE("chatsBadge"),
    FAVORITES_BADGE("favouritesBadge"),
    FRIENDS_BADGE("friendsBadge"),
    /**
     * These three tutorial flags are read before logout clears GlobalSharedPreferences and are
     * written back afterwards, so they survive logout; FAVORITES_TUTORIAL_NODATA_COMPLETED and
     * PROFILE_TUTORIAL_COMPLETED are not restored.
     */
    FRIENDS_TUTORIAL_COMPLETED("friendsTutorialCompleted"),
    FIELD_TUTORIAL_COMPLETED("fieldTutorialCompleted"),
    FAVORITES_TUTORIAL_COMPLETED("favoritesTutorialCompleted"),
    FAVORITES_TUTORIAL_NODATA_COMPLETED("favoritesTutorialNoDataCompleted"),
    PROFILE_TUTORIAL_COMPLETED("profileTutorialCompleted"),
    IS_SWITCHING_TO_DATER("isSwitchingToDater"),
    /**
     * From here on the strings use snake_case; match them exactly when reading data saved under
     * these keys.
     */
    MATCHES_VISITED_BY_DATER("matches_visited_by_dater"),
    COUNT_MATCHES_NOT_VISITED_BY_DATER("count_matches_no_visited_by_dater"),
    JOINABLE_CHAT_CLICKED("joinable_chat_clicked"),
    COUNT_JOINABLE_CHAT_NOT_VISITED("joinable_chat_not_clicked"),
    TOTAL_CHAT_BADGE_NAV_BAR("total_chat_badge_nav_bar"),
    FIRST_MESSAGE_READ("first_message_read");
}
