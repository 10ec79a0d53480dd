/*
 * Bundles dater and match settings into one Parcelable value, with Gson reading them from the
 * DATER and MATCH JSON keys.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so the lint warning about a missing CREATOR is
 * suppressed.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class SettingsModel(
    @SerializedName("DATER")
    var daterSettings: DaterSettingsModel,
    @SerializedName("MATCH")
    var matchSettings: MatchSettingsModel
) : Parcelable
