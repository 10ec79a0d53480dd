/*
 * Parcelable record of a chat between a dater and a match, holding each side's avatar, name,
 * profile ID and UID plus display state. Every property has a default, which gives Kotlin a
 * no-argument constructor for Firebase mapping. Gson reads the profile IDs under the keys daterId
 * and matchId, and Firebase skips the getters of type, status and withHighlight.
 */
package com.synoria.datemyfriend.models.chat

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class FirebaseChatModel(
        var firebaseId: String = "",
        val createdBy: String = "",
        val daterAvatar: String = "",
        val daterName: String = "",
        @SerializedName("daterId")
        val daterAccountProfileId: String = "",
        val daterUID: String = "",
        val matchAvatar: String = "",
        val matchName: String = "",
        @SerializedName("matchId")
        val matchAccountProfileId: String = "",
        val matchUID: String = "",
        val timestamp: Double = 0.0,
        @get:Exclude
        var type: ChatType = ChatType.DATERS,
        @get:Exclude
        var status: ChatStatus = ChatStatus.ENABLED,
        @get:Exclude
        @get:JvmName("getWithHighlight") var withHighlight: Boolean = false,
        var isActiveForUser: Boolean = false,
        var badge: Int = 0,
        var lastMenssage: String = "",
        var timeStampLastMenssage: Long = Long.MIN_VALUE,
        var avatarToDisplay: String = "",
        var nameToDisplay: String = "") : Parcelable {
}
