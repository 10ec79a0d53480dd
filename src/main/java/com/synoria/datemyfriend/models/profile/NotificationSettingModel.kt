/*
 * A notification setting's type, label and disabled state; @Parcelize generates its Parcelable
 * code, so lint's missing-CREATOR warning is suppressed.
 */
package com.synoria.datemyfriend.models.profile

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class NotificationSettingModel(
        val type: String,
        val label: String,
        val disabled: Boolean
): Parcelable
