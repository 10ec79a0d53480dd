/*
 * Extension functions on ApiClient for profile requests, each handing its arguments to `client`
 * and returning the resulting RxJava Observable. Most pass their arguments through unchanged. Two
 * of them shape the request themselves: flagUser builds a string-keyed body map, and
 * getUserProfile works out the profile type from friendId. The top-level PARAM constants are the
 * key names used in the flagUser body.
 */
package com.synoria.datemyfriend.networking.profile

import com.synoria.datemyfriend.models.profile.DeletedImageModel
import com.synoria.datemyfriend.models.profile.FlagUserResponseModel
import com.synoria.datemyfriend.models.profile.ImageModel
import com.synoria.datemyfriend.models.profile.NotificationSettingModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.models.profile.ReportType
import com.synoria.datemyfriend.models.profile.UserProfileDaterStatusModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient

import io.reactivex.Observable

/**
 * Body keys for flagUser; chatId and message are added only when they are given.
 */
val PARAM_ACCOUNT_ID = "accountId"
val PARAM_REPORTED_PROFILE_ID = "reportedProfileId"
val PARAM_TYPE = "type"
val PARAM_MESSAGE = "message"
val PARAM_CHAT_ID = "chatId"

fun ApiClient.deletePicture(userId: String, imageId: String): Observable<DeletedImageModel> {
    return client.deletePicture(userId, imageId)
}

fun ApiClient.flagUser(accountId: String,
                       reportedProfileId: String,
                       type: ReportType,
                       chatId: String? = null,
                       message: String? = null): Observable<FlagUserResponseModel> {

    // The body always starts with these three entries, and the report type is sent as its `value`
    // rather than the enum itself.
    val map = hashMapOf(
            PARAM_ACCOUNT_ID to accountId,
            PARAM_REPORTED_PROFILE_ID to reportedProfileId,
            PARAM_TYPE to type.value
    )

    // Null optionals are left out of the body rather than sent as null: flagUser(a, b, t) sends
    // three keys, and adding a chatId makes four.
    if (chatId != null) map[PARAM_CHAT_ID] = chatId
    if (message != null) map[PARAM_MESSAGE] = message

    // accountId goes to the client as its own argument and also inside the body map.
    return client.flagUser(accountId, map)
}

fun ApiClient.getNotificationSettings(accountId: String): Observable<List<NotificationSettingModel>> {
    return client.getNotificationSettings(accountId)
}

/**
 * The `type` argument is never read. The type sent is FRIEND_MATCH's value when friendId is
 * non-null, and null otherwise.
 */
fun ApiClient.getUserProfile(userId: String, type: String? = null, friendId: String? = null): Observable<UserProfileResponseModel> {
    return client
            .getUserProfile(
                    userId = userId,
                    type = if (friendId != null) ProfileType.FRIEND_MATCH.value else null,
                    friendId = friendId)
}

fun ApiClient.saveNotificationSettings(accountId: String,
                                       params: List<NotificationSettingModel>): Observable<List<NotificationSettingModel>> {

    return client.saveNotificationSettings(accountId, params)
}

fun ApiClient.updateDaterStatus(accountId: String,
                                params: HashMap<String, Boolean>): Observable<UserProfileDaterStatusModel> {
    return client.updateDaterStatus(accountId, params)
}

fun ApiClient.updateProfilePicture(userId: String, imageId: String): Observable<ImageModel> {
    return client.updateProfilePicture(userId, imageId)
}
