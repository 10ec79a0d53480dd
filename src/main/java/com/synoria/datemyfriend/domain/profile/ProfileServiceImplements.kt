/*
 * Serves profile data from two sources: the REST profile call through ApiClient, and chat display
 * info through a Firebase-backed user repository. The REST Observable subscribes on the io
 * scheduler and delivers on the Android main thread.
 */
package com.synoria.datemyfriend.domain.profile

import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.models.chat.ChatInfoUserModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.profile.UserRepository
import com.synoria.datemyfriend.networking.profile.firebase.UserFirebaseRepository
import com.synoria.datemyfriend.networking.profile.getUserProfile
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProfileServiceImplements: UseCaseProfile {
    val TAG = "javaClass"
    var userRepository: UserRepository = UserFirebaseRepository(App.firebaseDatabaseInstance())
    override fun getUserProfileResponseModel(profileId: String): Observable<UserProfileResponseModel> {
        return ApiClient.getUserProfile(profileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getChatInfoUserModel(firebaseUserUID: String): Maybe<ChatInfoUserModel> {
        // An empty result becomes a ChatInfoUserModel built from two empty strings, so subscribers
        // get a value rather than a bare completion.
        return userRepository.getChatInfoUserModel(firebaseUserUID)
                .defaultIfEmpty(ChatInfoUserModel("", ""))
    }
}
