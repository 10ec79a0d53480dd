/*
 * Wraps the picture URLs that a search result nests under urls.
 */
package com.synoria.datemyfriend.models.friends

data class ProfilePicture(val urls: PictureUrl)
