/*
 * Extension functions on ApiClient that build request bodies as string maps for login, logout,
 * password change, password reset and token refresh, and pass them to the ApiClient's client. Each
 * call returns the client's Observable, except refreshToken, which returns a Retrofit Call.
 */
package com.synoria.datemyfriend.networking.login

import com.synoria.datemyfriend.models.login.TokenModel
import com.synoria.datemyfriend.networking.ApiClient
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.Response

// Login
@Suppress("unused")
fun ApiClient.changePassword(accountId: String, oldPassword: String, newPassword: String): Observable<Response<Void>> {
    // The account id is passed on its own, while the body carries the old password as oldPassword
    // and the new one as password.
    return client.changePassword(accountId, hashMapOf("oldPassword" to oldPassword, "password" to newPassword))
}

@Suppress("unused")
fun ApiClient.login(email: String, password: String, deviceToken: String? = null): Observable<TokenModel> {
    // A null or blank device token is left out of the body entirely, so deviceToken is sent only
    // when it has content; platform is always android.
    return if(deviceToken.isNullOrBlank()) {
        client.login(
                hashMapOf(
                        "email" to email,
                        "password" to password,
                        "platform" to "android"
                )
        )
    } else {
        client.login(
                hashMapOf(
                        "email" to email,
                        "password" to password,
                        "deviceToken" to deviceToken,
                        "platform" to "android"
                )
        )
    }
}

@Suppress("unused")
fun ApiClient.logout(deviceToken: String): Observable<Response<Void>> {
    return client.logout(hashMapOf("deviceToken" to deviceToken))
}

@Suppress("unused")
fun ApiClient.refreshToken(email: String, password: String): Call<TokenModel> {
    // Sends the same fields as a login without a device token, but as a Call, so the caller
    // chooses whether to execute it synchronously or enqueue it.
    return client.refreshToken(
            hashMapOf(
                    "email" to email,
                    "password" to password,
                    "platform" to "android"
            )
    )
}

@Suppress("unused")
fun ApiClient.resetPassword(email: String): Observable<Response<Void>> {
    return client.resetPassword(hashMapOf("email" to email))
}
