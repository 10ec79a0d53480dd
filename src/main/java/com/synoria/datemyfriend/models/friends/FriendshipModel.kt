/*
 * Presents a searched user as a materialchips chip: the secondary constructor flattens a
 * SearchUserModel into id, thumbnail URL, full name and dater flag, which the overrides hand back.
 */
package com.synoria.datemyfriend.models.friends

import android.graphics.drawable.Drawable
import android.net.Uri

import com.pchmn.materialchips.model.ChipInterface

class FriendshipModel (private val id: String, private val avatarUrl: String, private val name: String, private val isDater: Boolean):ChipInterface{

    // Chip built from a search result; missing thumbnail falls back to an empty URL
    constructor(searchUserModel:SearchUserModel) : this(
        searchUserModel.id,
        searchUserModel.profilePicture?.urls?.profilePictureThumbnailURL ?: "",
        searchUserModel.firstName + " " + (searchUserModel.lastName ?: ""),
        searchUserModel.daterStatus)

    /**
     * Parsed again on each call; an empty avatarUrl still yields a Uri.
     */
    override fun getAvatarUri(): Uri {
        val uri = Uri.parse(avatarUrl)
        return uri
    }

    override fun getAvatarDrawable(): Drawable? {
        return null
    }

    /**
     * Ends with a space when lastName was null, e.g. "Ann ".
     */
    override fun getLabel(): String {
        return name
    }

    override fun getInfo(): String {
        return if(isDater) "Is a dater" else ""
    }

    override fun getId(): Any {
        return id
    }
}
