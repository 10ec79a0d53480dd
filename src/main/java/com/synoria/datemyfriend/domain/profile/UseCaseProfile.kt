/*
 * Declares two profile lookups: an Observable of the full profile by profile id, and a Maybe of
 * chat user info by Firebase user UID.
 */
package com.synoria.datemyfriend.domain.profile

import com.synoria.datemyfriend.models.chat.ChatInfoUserModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Defines user/profile operations
 *
 */
interface UseCaseProfile {
    fun getUserProfileResponseModel(profileId:String): Observable<UserProfileResponseModel>
    fun getChatInfoUserModel(firebaseUserUID: String): Maybe<ChatInfoUserModel>
}
