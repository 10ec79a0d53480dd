package com.synoria.datemyfriend.networking

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app. The networking services add their calls to it as extension
 * functions, e.g. ApiClient.login(...), and forward them to [client].
 */
object ApiClient {

    private const val DEFAULT_BASE_URL = "https://api.app-backend.example/api/"

    /**
     * Read once, when ApiClient is first used. The "api.base.url" system property replaces the
     * default, e.g. http://127.0.0.1:8080/api/. It always ends with "/", because the ApiService
     * paths are relative to it.
     */
    val baseUrl: String = System.getProperty("api.base.url", DEFAULT_BASE_URL)!!
        .let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Every request carries the stored token as the access_token query parameter. After a 401,
     * ApiAuthenticator fetches a new token and swaps that parameter in the retried request.
     */
    val client: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .authenticator(ApiAuthenticator())
                .addInterceptor { chain ->
                    val token = GlobalSharedPreferences.getString(GlobalPersistenceKeys.TOKEN.value, "")
                    val request = chain.request()
                    val url = request.url.newBuilder()
                        .removeAllQueryParameters("access_token")
                        .addQueryParameter("access_token", token)
                        .build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)
}
