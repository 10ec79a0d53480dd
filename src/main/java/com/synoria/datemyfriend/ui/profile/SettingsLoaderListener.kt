/*
 * Callbacks a settings screen fires as it requests, loads or saves profile and dater settings.
 */
package com.synoria.datemyfriend.ui.profile

interface SettingsLoaderListener {
    fun userProfileRequested()

    fun userProfileLoaded()

    fun daterSettingsRequested()

    fun daterSettingsLoaded()

    fun onSavingSettings()

    fun onSettingsSaved()

    fun errorLoadingSettings()
}
