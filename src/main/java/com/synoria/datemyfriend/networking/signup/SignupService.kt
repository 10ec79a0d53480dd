/*
 * Extension functions on ApiClient for signup, settings, photo and account-deletion requests, each
 * handing its arguments to `client` and returning an RxJava Observable. Most pass their arguments
 * straight through. Two of them wrap plain values into small maps that serve as request bodies.
 * The functions share no state, and none needs to be called before another.
 */
package com.synoria.datemyfriend.networking.signup

import com.synoria.datemyfriend.models.profile.AccountDeletionResponseModel
import com.synoria.datemyfriend.models.signup.CredentialsModel
import com.synoria.datemyfriend.models.signup.GalleryPhotoModel
import com.synoria.datemyfriend.models.signup.SavedSettingsResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.models.signup.SignedUrlModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.models.signup.SignupResponseModel
import com.synoria.datemyfriend.networking.ApiClient

import io.reactivex.Observable

fun ApiClient.createAccount(user: SignupModel): Observable<SignupResponseModel> {
    return client.createAccount(user)
}

fun ApiClient.deleteAccount(accountProfileId: String): Observable<AccountDeletionResponseModel> {
    return client.deleteAccount(accountProfileId)
}
fun ApiClient.getDaterSettings(accountProfileId: String): Observable<SettingsModel> {
    return client.getDaterSettings(accountProfileId)
}

/**
 * Takes no arguments; the response model carries the signed URL.
 */
fun ApiClient.getSignedUrl(): Observable<SignedUrlModel> {
    return client.getSignedUrl()
}

fun ApiClient.isEmailTaken(email: String): Observable<CredentialsModel> {
    // The email is sent as a single-entry body map under the key "email".
    return client.isEmailTaken(hashMapOf("email" to email))
}

fun ApiClient.saveDaterSettings(accountProfileId: String, settings: SettingsModel): Observable<SavedSettingsResponseModel> {
    return client.saveDaterSettings(accountProfileId, settings)
}

fun ApiClient.uploadPicture(accountProfileId: String, cloudinaryId: String, isProfile: Boolean): Observable<GalleryPhotoModel> {
    // isProfile is sent under the key "isFeatured", so the body has two entries: a string id and a
    // boolean.
    return client.uploadPicture(accountProfileId, hashMapOf( "cloudinaryId" to cloudinaryId, "isFeatured" to isProfile))
}
