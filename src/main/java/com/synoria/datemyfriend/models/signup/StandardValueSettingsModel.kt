/*
 * Wraps a single setting object read from the JSON key VALUE, for settings that hold one value
 * rather than a range.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
data class StandardValueSettingsModel(
        @SerializedName("VALUE")
        var value: StandardSettingsModel): Parcelable
