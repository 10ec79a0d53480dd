/*
 * Parcelable holder of four string fields that all default to empty; @Parcelize generates the
 * Parcel code, so instances can travel in a Bundle.
 */
package com.synoria.datemyfriend.models.chat

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class ChatInfoUserModel(
    val profileId: String = "",
    val uid: String = "",
    val username: String = "",
    val dater_status: String = ""
) : Parcelable
