/*
 * Extension functions on EditProfileBaseFragment that move profile, dater, match and notification
 * settings between the fragment's server models and its SharedPreferences, in both directions. The
 * functions ending in FromServer read notificationSettingsModel, settingsModel and user and write
 * preference keys with commit(). saveNotificationSettings, saveDaterPreferences and updateProfile
 * read those same keys back, rebuild request models and return unsubscribed Observables.
 * savePreferencesToServer and saveWingmanInfo zip those Observables, subscribe, and report through
 * onComplete. The reading side casts each preference with as String or as Set<String>, so every
 * key it reads must already be stored before a save is started.
 */
package com.synoria.datemyfriend.common.extensions

import com.bixlabs.bkotlin.isNotNullOrEmpty
import com.synoria.datemyfriend.common.utils.Serializer
import com.synoria.datemyfriend.models.profile.NotificationSettingModel
import com.synoria.datemyfriend.models.profile.UserProfileUpdateResponseModel
import com.synoria.datemyfriend.models.signup.DaterSettingsModel
import com.synoria.datemyfriend.models.signup.MatchSettingsModel
import com.synoria.datemyfriend.models.signup.SavedSettingsResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.models.signup.StandardRangeSettingsModel
import com.synoria.datemyfriend.models.signup.StandardSettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.profile.saveNotificationSettings
import com.synoria.datemyfriend.networking.signup.saveDaterSettings
import com.synoria.datemyfriend.ui.profile.EditProfileBaseFragment

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun EditProfileBaseFragment.saveNotificationsSettingsFromServer() {
    val preferences = preferenceManager.sharedPreferences
    val editor = preferences.edit()

    // Maps each server type to its preference key. These keys must match notificationSettingKeys
    // and settingsByKey below, or the setting is lost on load or makes the !! lookup throw on
    // save.
    val typeToKeyMap = mapOf(
        "FRIEND_REQUEST" to "friendRequest",
        "ACCEPTED_FRIEND_REQUEST" to "friendRequestAccepted",
        "GROUP_CHAT_STARTED" to "groupChatStarted",
        "NEW_FAVORITE" to "newFavorite",
        "NEW_CHAT_MESSAGE" to "newChatMessage",
        "ADDED_AS_FAVORITE" to "addedAsFavorite",
        "DATERS_CHAT_STARTED" to "chatBetweenDatersStarted",
        "IDLE_DATER_CHAT" to "dateChatReminders",
        "IDLE_DEAL_WINGMEN_CHAT" to "dealReminders"
    )

    // Preferences hold whether a notification is enabled, the server model whether it is disabled
    for ((type, key) in typeToKeyMap.entries) {
        // If the model has duplicate types, the first one wins. A type missing from the model, or
        // a null model, leaves the stored preference unchanged.
        val storedSetting = notificationSettingsModel?.firstOrNull { it.type == type }
        if (storedSetting != null) {
            editor.putBoolean(key, !storedSetting.disabled)
        }
    }

    // commit() writes synchronously, so the values are in place before this returns; its Boolean
    // result is ignored.
    editor.commit()
}

/**
 * Always sends all nine settings, whether or not the user changed them.
 */
fun EditProfileBaseFragment.saveNotificationSettings(): Observable<List<NotificationSettingModel>> {
    val notificationSettingKeys = arrayOf(
        "friendRequest",
        "friendRequestAccepted",
        "groupChatStarted",
        "newFavorite",
        "newChatMessage",
        "addedAsFavorite",
        "chatBetweenDatersStarted",
        "dateChatReminders",
        "dealReminders"
    )

    val preferences = preferenceManager.sharedPreferences
    // A key that was never stored defaults to enabled, which is sent as false. For example,
    // "newFavorite" stored as false is sent with value true.
    val notificationSettings = notificationSettingKeys.map { getNotificationSettingModelForSetting(it, !preferences.getBoolean(it, true)) }

    return ApiClient.saveNotificationSettings(accountProfileId, notificationSettings)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Turns a preference key into its server type and label. The third argument is passed through
 * unchanged; saveNotificationSettings passes the disabled flag. An unknown key gives null, and the
 * !! throws NullPointerException.
 */
fun getNotificationSettingModelForSetting(item: String, value: Boolean): NotificationSettingModel {
    val settingsByKey = mapOf(
        "friendRequest" to Pair("FRIEND_REQUEST", "Friend request"),
        "friendRequestAccepted" to Pair("ACCEPTED_FRIEND_REQUEST", "Friend request accepted"),
        "groupChatStarted" to Pair("GROUP_CHAT_STARTED", "Group chat started"),
        "newFavorite" to Pair("NEW_FAVORITE", "New favorite"),
        "newChatMessage" to Pair("NEW_CHAT_MESSAGE", "New chat message"),
        "addedAsFavorite" to Pair("ADDED_AS_FAVORITE", "Added as favorite"),
        "chatBetweenDatersStarted" to Pair("DATERS_CHAT_STARTED", "Chat between daters started"),
        "dateChatReminders" to Pair("IDLE_DATER_CHAT", "Dater chat reminders"),
        "dealReminders" to Pair("IDLE_DEAL_WINGMEN_CHAT", "Deal reminders")
    )

    val settingModel = settingsByKey[item]
    return NotificationSettingModel(settingModel!!.first, settingModel.second, value)
}

/**
 * Single-choice fields store the settingValue of the selected option. If none is selected, they
 * store the first option's, and an empty option list makes first() throw NoSuchElementException.
 */
fun EditProfileBaseFragment.saveDaterSettingsFromServer() {
    val preferenceEditor = preferenceManager.sharedPreferences.edit()

    // For example, with options [A unselected, B selected], "gender" becomes B.settingValue. With
    // no option selected, it becomes A.settingValue.
    val userSelectedGender = settingsModel?.daterSettings?.gender?.filter { it.selected == true }?.firstOrNull() ?: settingsModel?.daterSettings?.gender?.first()
    preferenceEditor.putString("gender", userSelectedGender?.settingValue)

    val selectedEthnicities = settingsModel?.daterSettings?.ethnicity?.filter { it.selected == true }
    val userSelectedEthnicity = if (selectedEthnicities.isNotNullOrEmpty()) selectedEthnicities?.first() else settingsModel?.daterSettings?.ethnicity?.first()
    preferenceEditor.putString("race", userSelectedEthnicity?.settingValue)

    val selectedReligions = settingsModel?.daterSettings?.religion?.filter { it.selected == true }
    val userSelectedReligion = if (selectedReligions.isNotNullOrEmpty()) selectedReligions?.first() else settingsModel?.daterSettings?.religion?.first()
    preferenceEditor.putString("religion", userSelectedReligion?.settingValue)

    // A null bio is stored as this fixed placeholder text, which updateProfile later sends as the
    // bio.
    preferenceEditor.putString("aboutYou", user?.userProfile?.bio ?: "Something about me")
    preferenceEditor.putString("zipcode", user?.userProfile?.zipcode)

    // If value.value is null or empty, only the text before the first comma of settingValue is
    // kept, so "X, Y" becomes "X".
    val daterLocation = if (settingsModel?.daterSettings?.location?.value?.value.isNullOrEmpty()) {
        settingsModel?.daterSettings?.location?.value?.settingValue?.split(",")?.first()
    } else {
        settingsModel?.daterSettings?.location?.value?.value
    }
    preferenceEditor.putString("location", daterLocation)

    // Stored as JSON text; saveDaterPreferences parses it back into StandardRangeSettingsModel.
    preferenceEditor.putString("matchAge", Serializer.toJson(settingsModel?.matchSettings?.age))
    // saveDaterPreferences compares the members of these five sets with each option's settingValue
    // using contains.
    preferenceEditor.putStringSet("matchEthnicity", matchEthnicitySettingsValues())
    preferenceEditor.putStringSet("matchReligion", matchReligionSettingsValues())
    preferenceEditor.putStringSet("myTraits", myTraitsSettingsValues())
    preferenceEditor.putStringSet("myActivitiesAndInterests", myInterestsSettingsValues())
    preferenceEditor.putStringSet("matchGender", matchGenderSettingsValues())

    preferenceEditor.commit()
}

/**
 * Rebuilds every option list from settingsModel and marks each option by comparing its
 * settingValue with the stored choice. It reads and casts all preferences synchronously when
 * called, so a missing key throws here and never reaches an Rx error handler. It also writes the
 * location and match age into the fragment's settingsModel.
 */
fun EditProfileBaseFragment.saveDaterPreferences(): Observable<SavedSettingsResponseModel> {
    val preferenceValues = preferenceManager.sharedPreferences.all

    // The profile request is part of the returned Observable, so its failure fails this save.
    val profileUpdate = updateProfile()

    // Written into the shared model so that settingsModel?.daterSettings?.location!! below carries
    // the edited location.
    val location = preferenceValues["location"] as String
    settingsModel?.daterSettings?.location?.value?.value = location

    val genderKey = "gender"
    // The first character is upper-cased to match settingValue, so "male" becomes "Male". An empty
    // stored string makes substring(0, 1) throw.
    val defaultGender = if (preferenceValues[genderKey] != null) {
        (preferenceValues[genderKey] as String).run { substring(0, 1).toUpperCase() + substring(1) }
    } else {
        // The !! throws if the gender list is null. If nothing is selected, the first option's
        // value is used.
        val tempValue = settingsModel?.daterSettings?.gender?.filter { it.selected == true }!!.run { if (isNotEmpty()) first() else null }
        if (tempValue != null) tempValue.settingValue else settingsModel?.daterSettings?.gender?.first()?.settingValue
    }

    val genderList = settingsModel?.daterSettings?.gender

    // The comparison is case-sensitive. A null defaultGender makes the flag null instead of false.
    val genders = genderList?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultGender?.equals(it.settingValue), it.value) }

    val raceKey = "race"
    // Unlike gender, the fallback here is an empty string rather than the first option.
    val defaultRace = if (preferenceValues[raceKey] != null) {
        (preferenceValues[raceKey] as String).run { substring(0,1).toUpperCase() + substring(1) }
    } else {
        val selectedEthnicities = settingsModel?.daterSettings?.ethnicity?.filter { it.selected == true }
        if (selectedEthnicities.isNotNullOrEmpty()) {
            selectedEthnicities?.first()?.settingValue
        } else {
            ""
        }
    }

    val ethnicityList = settingsModel?.daterSettings?.ethnicity

    // Kotlin's nullable String.equals gives false for a null defaultRace unless settingValue is
    // also null. Religions below pass null in that case instead.
    val ethnicities = ethnicityList?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultRace.equals(it.settingValue), it.value) }

    val religionKey = "religion"
    val defaultReligion = if (preferenceValues[religionKey] != null) {
        (preferenceValues[religionKey] as String).run { substring(0, 1).toUpperCase() + substring(1) }
    } else {
        val selectedReligions = settingsModel?.daterSettings?.religion?.filter { it.selected == true }
        if (selectedReligions.isNotNullOrEmpty()) selectedReligions?.first()?.settingValue else ""
    }

    val religionList = settingsModel?.daterSettings?.religion

    val religions = religionList?.map { StandardSettingsModel(it.id, it.name, it.settingValue, if (defaultReligion == null) null else defaultReligion.equals(it.settingValue), it.value) }

    val matchGenderKey = "matchGender"
    // The cast does not check the element type, and a missing key makes it throw.
    val defaultMatchGenderValue = (preferenceValues[matchGenderKey] as Set<String>)
    val matchGender = settingsModel?.matchSettings?.gender?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultMatchGenderValue.contains(it.settingValue), it.value) }

    val matchAgeKey = "matchAge"
    // Parses the JSON stored by saveDaterSettingsFromServer and writes it into settingsModel,
    // which the MatchSettingsModel below then reads.
    val matchAge = Serializer.fromJson(preferenceValues[matchAgeKey] as String, StandardRangeSettingsModel::class.java)
    settingsModel?.matchSettings?.age = matchAge

    val matchEthnicityKey = "matchEthnicity"
    val defaultMatchEthnicityValue = (preferenceValues[matchEthnicityKey] as Set<String>)
    val matchEthnicity = settingsModel?.matchSettings?.ethnicity?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultMatchEthnicityValue.contains(it.settingValue), it.value) }

    val matchReligionKey = "matchReligion"
    val defaultMatchReligionValue = (preferenceValues[matchReligionKey] as Set<String>)
    val matchReligion = settingsModel?.matchSettings?.religion?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultMatchReligionValue.contains(it.settingValue), it.value) }

    val traitsKey = "myTraits"
    val defaultTraitsValue = (preferenceValues[traitsKey] as Set<String>)
    // The !! requires a non-null traits list, and the interests list likewise.
    val myTraits = settingsModel?.daterSettings?.traits?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultTraitsValue.contains(it.settingValue), it.value) }!!

    val interestsKey = "myActivitiesAndInterests"
    val defaultInterestsValue = preferenceValues[interestsKey] as Set<String>
    val myInterests = settingsModel?.daterSettings?.interests?.map { StandardSettingsModel(it.id, it.name, it.settingValue, defaultInterestsValue.contains(it.settingValue), it.value) }!!

    // All five dater lists and the location must be non-null. The match lists may be null.
    val daterSettings = DaterSettingsModel(genders!!.toMutableList(), ethnicities!!.toMutableList(), religions!!.toMutableList(), myTraits.toMutableList(), myInterests.toMutableList(), settingsModel?.daterSettings?.location!!)
    val matchSettings = MatchSettingsModel(matchGender?.toMutableList(), settingsModel?.matchSettings?.age, matchEthnicity?.toMutableList(), matchReligion?.toMutableList())

    // This local value shadows the fragment's settingsModel from here on, so only the new request
    // model is sent.
    val settingsModel = SettingsModel(daterSettings, matchSettings)

    // zipWith emits only after both the settings save and the profile update have emitted, and the
    // profile response is dropped.
    return ApiClient.saveDaterSettings(accountProfileId, settingsModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .zipWith(profileUpdate, BiFunction { saved, _ -> saved })
}

/**
 * saveDaterPreferences and saveNotificationSettings run their preference reads at call time,
 * before subscribe. Success means the dater save, its profile update and the notification save all
 * emitted. If a source completes without emitting, neither callback runs.
 */
fun EditProfileBaseFragment.savePreferencesToServer(onComplete: (message : String?, success : Boolean) -> Unit) {
    // The zipper returns the array of results unchanged; nothing reads it.
    Observable.zip(listOf(saveDaterPreferences(), saveNotificationSettings()),
            { it })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    {
                        onComplete(null, true)
                        // Called after onComplete in both branches, so save-settings mode ends
                        // whether the save succeeded or failed.
                        turnOffSaveProfileSettings()
                    },
                    {
                        onComplete(it.message, false)
                        turnOffSaveProfileSettings()
                    }
            )
}

/**
 * success reflects both the profile update and the notification request.
 */
fun EditProfileBaseFragment.saveWingmanInfo(onComplete: (message : String?, success : Boolean) -> Unit) {
    // As in savePreferencesToServer, a missing preference makes this throw synchronously instead
    // of calling onComplete.
    val profileUpdate = updateProfile()

    Observable.zip(listOf(profileUpdate, saveNotificationSettings()),
            { it })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    {
                        onComplete(null, true)
                        turnOffSaveProfileSettings()
                    },
                    {
                        onComplete(it.message, false)
                        turnOffSaveProfileSettings()
                    }
            )
}

/**
 * Needs the "name", "dateOfBirth", "zipcode" and "aboutYou" preferences as strings; a missing one
 * throws before any request is built.
 */
fun EditProfileBaseFragment.updateProfile(): Observable<UserProfileUpdateResponseModel> {
    val preferenceValues = preferenceManager.sharedPreferences.all

    val name = preferenceValues["name"] as String
    val dateOfBirth = preferenceValues["dateOfBirth"] as String
    val zipcode = preferenceValues["zipcode"] as String
    val aboutYou = preferenceValues["aboutYou"] as String

    val userProfileMap = HashMap<String, String>()
    // The name is split on single spaces. "A B C" gives firstname "A" and lastname "C" and drops
    // "B", while a one-word name fills both fields.
    userProfileMap["firstname"] = name.split(" ").first()
    userProfileMap["lastname"] = name.split(" ").last()
    userProfileMap["birthdate"] = dateOfBirth
    userProfileMap["zipcode"] = zipcode
    userProfileMap["bio"] = aboutYou

    // Returned unsubscribed: the callers' save sends it and reports its failure.
    return ApiClient.client.updateProfile(accountId, userProfileMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
