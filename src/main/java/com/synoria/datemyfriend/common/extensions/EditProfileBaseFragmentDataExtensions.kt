/*
 * Extension functions that turn the fragment's settingsModel into the arrays and sets used as
 * option entries and current selections. For every option list except location, entries and entry
 * values are built the same way from each option's settingValue, so each label equals its stored
 * value. The functions ending in Values collect the settingValue of each option whose selected
 * flag is true. Each chain is null-safe: a missing model or list yields a null array, but the
 * Values functions return an empty set instead.
 */
package com.synoria.datemyfriend.common.extensions

import com.synoria.datemyfriend.ui.profile.EditProfileBaseFragment

/**
 * Labels are the location values with " mi" appended, so "5,10" gives "5 mi" and "10 mi"; index i
 * of the labels lines up with index i of locationEntryValues.
 */
fun EditProfileBaseFragment.locationEntries() =
    locationEntryValues()?.map { "$it mi" }?.toTypedArray()

/**
 * Location arrives as one comma-separated string; the split does not trim, so "5, 10" yields "5"
 * and " 10".
 */
fun EditProfileBaseFragment.locationEntryValues() = settingsModel?.daterSettings?.location?.value?.settingValue?.split(
    ","
)?.toTypedArray()

/**
 * Dater religion and ethnicity get entries and entry values here but no selection set.
 */
fun EditProfileBaseFragment.religionSettingsEntries() =
    settingsModel?.daterSettings?.religion?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.religionSettingsEntryValues() =
    settingsModel?.daterSettings?.religion?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.genderSettingsEntries() =
    settingsModel?.daterSettings?.gender?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.genderSettingsEntryValues() =
    settingsModel?.daterSettings?.gender?.map { it.settingValue }?.toTypedArray()

/**
 * map is called only for its side effect of adding to the set; a selected flag that is null or
 * false is skipped, and duplicate values collapse into one element, so the result is never null
 * despite the declared type.
 */
fun EditProfileBaseFragment.genderSettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.daterSettings?.gender?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}

fun EditProfileBaseFragment.raceSettingsEntries() =
    settingsModel?.daterSettings?.ethnicity?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.raceSettingsEntryValues() =
    settingsModel?.daterSettings?.ethnicity?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.myInterestsSettingsEntries() =
    settingsModel?.daterSettings?.interests?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.myInterestsSettingsEntryValues() =
    settingsModel?.daterSettings?.interests?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.myInterestsSettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.daterSettings?.interests?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}

fun EditProfileBaseFragment.myTraitsSettingsEntries() =
    settingsModel?.daterSettings?.traits?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.myTraitsSettingsEntryValues() =
    settingsModel?.daterSettings?.traits?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.myTraitsSettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.daterSettings?.traits?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}

fun EditProfileBaseFragment.matchEthnicitySettingsEntries() =
    settingsModel?.matchSettings?.ethnicity?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.matchEthnicitySettingsEntryValues() =
    settingsModel?.matchSettings?.ethnicity?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.matchEthnicitySettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.matchSettings?.ethnicity?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}

/**
 * Match gender gets only a selection set here, with no entries or entry values.
 */
fun EditProfileBaseFragment.matchGenderSettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.matchSettings?.gender?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}

fun EditProfileBaseFragment.matchReligionSettingsEntries() =
    settingsModel?.matchSettings?.religion?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.matchReligionSettingsEntryValues() =
    settingsModel?.matchSettings?.religion?.map { it.settingValue }?.toTypedArray()

fun EditProfileBaseFragment.matchReligionSettingsValues(): Set<String>? = hashSetOf<String>().also {
    settingsModel?.matchSettings?.religion?.map { model -> if (model.selected == true) it.add(model.settingValue) }
}
