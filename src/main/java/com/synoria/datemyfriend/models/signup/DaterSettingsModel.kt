/*
 * Carries the option lists for gender, race, religion, traits and interests plus one location
 * value, filled by Gson and parcelable between Android components.
 */
package com.synoria.datemyfriend.models.signup

import android.annotation.SuppressLint
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class DaterSettingsModel(@SerializedName("GENDER") var gender: MutableList<StandardSettingsModel>,
                              @SerializedName("RACE") var ethnicity: MutableList<StandardSettingsModel>,
                              @SerializedName("RELIGION") var religion: MutableList<StandardSettingsModel>,
                              @SerializedName("TRAITS") var traits: MutableList<StandardSettingsModel>,
                              @SerializedName("INTERESTS") var interests: MutableList<StandardSettingsModel>,
                              @SerializedName("LOCATION") var location: StandardValueSettingsModel) : Parcelable
