/*
 * Holds the data for a signup request as mutable fields, so a form can fill them in one step at a
 * time.
 */
package com.synoria.datemyfriend.models.signup

/**
 * Text fields start empty, isDater starts false, createChatUser starts true and platform starts as
 * android.
 */
data class SignupModel(
    var username: String = "",
    var password: String = "",
    var email: String = "",
    var firstname: String = "",
    var lastname: String = "",
    var phone: String = "",
    var birthdate: String = "",
    var bio: String = "",
    var zipcode: String = "",
    var deviceToken: String = "",
    var facebookId: String = "",
    var isDater: Boolean = false,
    var createChatUser: Boolean = true,
    var platform: String = "android"
)
