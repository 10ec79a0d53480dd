/*
 * Settings-save response: a status flag, a location-on flag and two identifiers.
 */
package com.synoria.datemyfriend.models.signup

data class SavedSettingsResponseModel(
        val accountProfileId: String,
        val status: Boolean,
        val isLocationOn: Boolean,
        val id: String
)
