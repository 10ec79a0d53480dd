package com.synoria.datemyfriend.models.chat

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.firebase.database.Exclude
import kotlinx.android.parcel.Parcelize

/**
 * el chat con un candidato
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class FirebaseJoinableChatModel(
    var firebaseId: String = "",
    val chatId: String = "",
    val message: String = "",
    var matchAvatar: String = "",
    var matchName: String = "",
    var daterAvatar: String = "",
    var daterName: String = "",
    @get:Exclude
    var withHighlight: Boolean = false,
    val clan:String = ""
) : Parcelable
