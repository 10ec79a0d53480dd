/*
 * Models a range setting as two full settings objects, its lower and upper bounds, read by Gson
 * from MIN_RANGE and MAX_RANGE.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes both bounds into a Parcel, so each bound's own type must also be Parcelable.
 */
@Parcelize
@SuppressLint("ParcelCreator")
data class StandardRangeSettingsModel(
        @SerializedName("MIN_RANGE")
        var minRange: StandardSettingsModel,
        @SerializedName("MAX_RANGE")
        var maxRange: StandardSettingsModel): Parcelable
