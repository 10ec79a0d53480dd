package com.synoria.datemyfriend.networking

import android.util.Log

import com.bixlabs.bkotlin.AttemptResult
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.login.TokenModel
import com.google.gson.Gson

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp calls this after a 401 reply. A returned request is sent as the retry, and null ends the
 * call with that 401.
 */
class ApiAuthenticator : Authenticator {

    /**
     * Will authenticate a request to fetch a new authentication token.
     *
     * @param route is unused.
     * @param response is a [Response] which will be used to fetch a new token if the previous one is expired.
     * @return a [Request] object with updated information, or null if an attempt to authenticate is not expected.
     */
    @Throws(IOException::class)
    override fun authenticate(route: Route?, response: Response): Request? {
        val priorResponses = countPriorResponses(response)

        // The first 401 counts as 1, so with MAX_RETRIES at 5 at most four retries go out, and the
        // fifth 401 gives up.
        if (priorResponses < MAX_RETRIES) {
            val responseBuilder = response.request.newBuilder()
            val persistence = GlobalSharedPreferences
            val email = persistence.getString(GlobalPersistenceKeys.USER_EMAIL.value, "")
            val password = persistence.getString(GlobalPersistenceKeys.USER_PASSWORD.value, "")

            if (email.isNotBlank() && password.isNotBlank()) {
                // An IOException from the login call propagates out of authenticate and fails the
                // original call.
                fetchAuthToken(email, password).let { token ->
                    if (!token.isNullOrBlank()) {
                        persistence.put(GlobalPersistenceKeys.TOKEN.value, token).commit()
                        // Only the URL changes. The method, headers and body carry over from the
                        // original request.
                        return responseBuilder.url(buildUrlWithToken(response, token)).build()
                    } else {
                        Log.w(TAG, "Token refresh response is null. Non-valid response, retrying...")
                        // This resends the unchanged request. Its next 401 joins the
                        // prior-response chain, so this path still counts toward MAX_RETRIES.
                        return response.request
                    }
                }
            } else {
                Log.e(
                    TAG,
                    "Not enough user information is present on this device to refresh the user token. Giving up."
                )
            }

        } else {
            Log.e(TAG, "Too many retries to refresh the user token. Giving up.")
        }

        return null
    }

    companion object {
        private const val TAG = "ApiAuthenticator"
        private const val MAX_RETRIES = 5
        val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Counts this response plus every earlier one in its chain, so the result is never below 1.
     */
    fun countPriorResponses(response: Response): Int {
        var responseNumber = 1
        var mutableResponse: Response? = response.priorResponse

        while (mutableResponse != null) {
            responseNumber++
            mutableResponse = mutableResponse.priorResponse
        }

        return responseNumber
    }

    /**
     * A simple authentication call to retrieve a new token for user if the old one is invalid.
     *
     * @param email An email which will be used to refresh the authentication token.
     * @param password A password which will be used to refresh the authentication token.
     * @return The new token retrieved from the API or null if the refreshing failed.
     */
    @Throws(IOException::class)
    fun fetchAuthToken(email: String, password: String): String? {
        val gson = Gson()
        val json = gson.toJson(mapOf("email" to email, "password" to password))
        val body = RequestBody.create(jsonMediaType, json)
        val request = Request.Builder()
            .url(ApiClient.baseUrl + "Accounts/login")
            .post(body)
            .build()

        // This separate client has no authenticator, so a 401 from the login call yields null here
        // instead of re-entering authenticate. Read and write timeouts stay at OkHttp's 10-second
        // defaults.
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build()

        val tokenResponse = client.newCall(request).execute()

        // Any status other than 200 yields a null token.
        return when (tokenResponse.code) {
            200 -> {
                var parsedModel: TokenModel? = null
                var error: Throwable? = null
                // Any exception while reading or parsing the body is caught, so a malformed 200
                // reply also ends as a null token.
                try {
                    parsedModel = gson.fromJson(
                        tokenResponse.body?.charStream(),
                        TokenModel::class.java
                    )
                } catch (e: Throwable) {
                    error = e
                }
                val tokenModelResult = AttemptResult(parsedModel, error)
                val tokenModel = tokenModelResult.value

                tokenModel?.token
            }
            else -> null
        }
    }

    /**
     * Build a new [HttpUrl] to be used in a new [Request], in this case
     * to refresh and update the previously saved authentication token which expired.
     *
     * @param response A response which requires a new authentication token.
     * @param token A new token to replace the expired one.
     * @return A new instance of [HttpUrl] with an updated authentication token.
     */
    fun buildUrlWithToken(response: Response, token: String): HttpUrl {
        // Removing first leaves exactly one access_token. For example, ?x=1&access_token=old
        // becomes ?x=1&access_token=new.
        return response.request.url
            .newBuilder()
            .removeAllQueryParameters("access_token")
            .addQueryParameter("access_token", token)
            .build()
    }
}
