/*
 * Parcelable match preferences that Gson reads from the upper-case keys GENDER, AGE, RACE and
 * RELIGION; keys missing from the JSON leave their fields null.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class MatchSettingsModel(
        @SerializedName("GENDER")
        var gender: MutableList<StandardSettingsModel>?,
        @SerializedName("AGE")
        var age: StandardRangeSettingsModel?,
        @SerializedName("RACE")
        var ethnicity: MutableList<StandardSettingsModel>?,
        @SerializedName("RELIGION")
        var religion: MutableList<StandardSettingsModel>?
) : Parcelable
