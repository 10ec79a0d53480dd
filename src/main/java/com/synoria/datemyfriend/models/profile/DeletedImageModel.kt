/*
 * Describes one image reported as deleted, with each property filled from its SerializedName key.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

/**
 * This is a plain class, so it has no generated equals or copy.
 */
class DeletedImageModel(
    @SerializedName("id") val id: String,
    @SerializedName("cloudinaryId") val cloudinaryId: String,
    @SerializedName("isFeatured") val isFeatured: Boolean,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("accountProfileId") val accountProfileId: String,
    @SerializedName("deletedAt") val deletedAt: String,
)
