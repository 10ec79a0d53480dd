package com.synoria.datemyfriend.models.chat

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.firebase.database.Exclude
import kotlinx.android.parcel.Parcelize

/**
 * el chat con un amigo
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class FirebasePrivateChatModel(
    val chatId: String = "",
    val name: String = "",
    val avatar: String = "",
    @get:Exclude
    var status: ChatStatus = ChatStatus.DISABLED,
    var userUID: String = "",
    var badge: Int = 0,
    var dater_status: String = "",
    var highlight_new_friend: Boolean? = null,
    var lastMenssage: String = "",
    var timeStampLastMenssage: Long = Long.MIN_VALUE
) : Parcelable
