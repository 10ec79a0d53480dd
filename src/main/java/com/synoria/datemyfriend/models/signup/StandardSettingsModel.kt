/*
 * Holds one setting option as Gson reads it, with the JSON key setting_value mapped to
 * settingValue.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Only selected and value are nullable, and every field is var, so the selected flag can change
 * after parsing.
 */
@Parcelize
@SuppressLint("ParcelCreator")
data class StandardSettingsModel (
        var id: Int,
        var name: String,
        @SerializedName("setting_value")
        var settingValue: String,
        var selected: Boolean?,
        var value: String?): Parcelable
