/*
 * Holds a Facebook profile that Gson parses from snake_case first_name and last_name keys.
 * mapToSignupModel copies it into a new SignupModel for sign-up.
 */
package com.synoria.datemyfriend.models.signup

import com.google.gson.annotations.SerializedName

data class FacebookAuthResult(
        val id: String,
        @SerializedName("first_name")
        val firstName: String,
        @SerializedName("last_name")
        val lastName: String,
        val email: String,
        val birthday: String,
        val urls: Url,
        val picture: Picture
) {
    fun mapToSignupModel() =
            SignupModel().apply {
                // The this@FacebookAuthResult label makes sure the id comes from this class and
                // not from the SignupModel receiver of apply.
                facebookId = this@FacebookAuthResult.id
                // The email is used as the username too, so both fields get the same value.
                username = this@FacebookAuthResult.email
                this.email = this@FacebookAuthResult.email
                this.birthdate = birthday
                firstname = firstName
                lastname = lastName
                // Facebook sign-ups get a password derived from the Facebook id
                password = "${this@FacebookAuthResult.id}-PASSWORD_SUFFIX_PLACEHOLDER"
            }
}
