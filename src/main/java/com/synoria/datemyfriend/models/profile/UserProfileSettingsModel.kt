/*
 * Holds a user's own profile settings, read by Gson with each uppercase JSON key mapped to one
 * string property.
 */
package com.synoria.datemyfriend.models.profile

import com.google.gson.annotations.SerializedName

/**
 * Traits and interests arrive as a single String each here, unlike the lists in
 * DaterSettingsModel.
 */
data class UserProfileSettingsModel(@SerializedName("MY_RELIGION") val myReligion: String,
                                    @SerializedName("TRAITS") val traits: String,
                                    @SerializedName("MY_GENDER") val myGender: String,
                                    @SerializedName("INTERESTS") val interests: String,
                                    @SerializedName("MY_RACE") val myRace: String)
