/*
 * Gson maps the JSON "thumbnail" key to this nullable URL.
 */
package com.synoria.datemyfriend.models.friends

import com.google.gson.annotations.SerializedName

data class PictureUrl(@SerializedName("thumbnail")
                      val profilePictureThumbnailURL: String?)
