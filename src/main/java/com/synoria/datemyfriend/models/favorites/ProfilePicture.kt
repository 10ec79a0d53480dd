/*
 * Wraps the picture URLs, which are nested under the key urls.
 */
package com.synoria.datemyfriend.models.favorites

data class ProfilePicture (
    val urls : PictureUrl
)
