/*
 * Gson-mapped user search result; the chip constructor gives fallbacks for a null lastName or
 * profilePicture.
 */
package com.synoria.datemyfriend.models.friends

import com.google.gson.annotations.SerializedName

/**
 * The friendship field is the common package's FriendshipModel, not the chip class.
 */
data class SearchUserModel
    (val id: String,
     @SerializedName("accountid")val friendAccountProfileId: String,
     @SerializedName("firstname")
     val firstName: String,
     @SerializedName("lastname")
     val lastName: String?,
     val friendship: com.synoria.datemyfriend.models.common.FriendshipModel,
     @SerializedName("dater_status")
     val daterStatus: Boolean,
     val profilePicture: ProfilePicture?)
