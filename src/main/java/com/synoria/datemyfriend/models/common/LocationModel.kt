/*
 * Holds one decoded location, with each JSON key mapped through Gson onto a string property of the
 * same name.
 */
package com.synoria.datemyfriend.models.common

import com.google.gson.annotations.SerializedName

/**
 * This is a plain class rather than a data class, so equality compares references and there is no
 * copy method.
 */
class LocationModel(
    @SerializedName("zipcode")
    val zipcode: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("stateCode")
    val stateCode: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("type")
    val type: String
)
