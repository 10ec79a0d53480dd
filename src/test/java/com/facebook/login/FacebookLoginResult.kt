package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk

/**
 * Test side of a Facebook log-in (Facebook's servers are absent): the result the SDK's FacebookActivity
 * returns after the user accepts, built with the SDK's own package-private factories.
 */
object FacebookLoginResult {
    fun success(facebookUserId: String): Intent {
        val permissions = setOf("email", "user_birthday", "user_friends")
        val appId = FacebookSdk.getApplicationId()
        val token = AccessToken("test-access-token", appId, facebookUserId, permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val request = LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, permissions, DefaultAudience.FRIENDS, "rerequest", appId, "test-auth")
        return Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
    }
}
