/*
 * Wraps the URL set of a picture; Profile holds it nullable.
 */
package com.synoria.datemyfriend.models.login

data class ProfilePicture(
    val urls: PictureUrl
)
