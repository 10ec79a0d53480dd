/*
 * Builds a profile settings screen entirely in code. After creation it fetches the user profile,
 * dater settings and notification settings together. It caches them as JSON in global shared
 * preferences and then fills the screen: basic, dater-or-wingman, notification and menu sections
 * when section is "root", or only the personal-info section otherwise. If the fetch fails, it
 * rebuilds from the cached JSON instead. Edits land in the preference manager's shared
 * preferences, where validateFields and saveProfile read them back. Switching between dater and
 * wingman goes through a confirm dialog, a server status update, a local status write and an app
 * restart.
 */
package com.synoria.datemyfriend.ui.profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.goBack
import com.synoria.datemyfriend.common.extensions.isOlder18Years
import com.synoria.datemyfriend.common.extensions.isValidEmail
import com.synoria.datemyfriend.common.extensions.locationEntries
import com.synoria.datemyfriend.common.extensions.locationEntryValues
import com.synoria.datemyfriend.common.extensions.logUserOut
import com.synoria.datemyfriend.common.extensions.matchEthnicitySettingsEntries
import com.synoria.datemyfriend.common.extensions.matchEthnicitySettingsEntryValues
import com.synoria.datemyfriend.common.extensions.matchEthnicitySettingsValues
import com.synoria.datemyfriend.common.extensions.matchReligionSettingsEntries
import com.synoria.datemyfriend.common.extensions.matchReligionSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.matchReligionSettingsValues
import com.synoria.datemyfriend.common.extensions.myInterestsSettingsEntries
import com.synoria.datemyfriend.common.extensions.myInterestsSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.myInterestsSettingsValues
import com.synoria.datemyfriend.common.extensions.myTraitsSettingsEntries
import com.synoria.datemyfriend.common.extensions.myTraitsSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.myTraitsSettingsValues
import com.synoria.datemyfriend.common.extensions.genderSettingsEntries
import com.synoria.datemyfriend.common.extensions.genderSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.genderSettingsValues
import com.synoria.datemyfriend.common.extensions.raceSettingsEntries
import com.synoria.datemyfriend.common.extensions.raceSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.religionSettingsEntries
import com.synoria.datemyfriend.common.extensions.religionSettingsEntryValues
import com.synoria.datemyfriend.common.extensions.restartApp
import com.synoria.datemyfriend.common.extensions.saveDaterSettingsFromServer
import com.synoria.datemyfriend.common.extensions.saveNotificationSettings
import com.synoria.datemyfriend.common.extensions.saveNotificationsSettingsFromServer
import com.synoria.datemyfriend.common.extensions.saveWingmanInfo
import com.synoria.datemyfriend.common.extensions.savePreferencesToServer
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.common.utils.DaterSettingsUtils
import com.synoria.datemyfriend.common.utils.Serializer
import com.synoria.datemyfriend.models.help.HelpSection
import com.synoria.datemyfriend.models.profile.NotificationSettingModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.profile.getNotificationSettings
import com.synoria.datemyfriend.networking.profile.getUserProfile
import com.synoria.datemyfriend.networking.profile.updateDaterStatus
import com.synoria.datemyfriend.networking.signup.deleteAccount
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.ui.help.HelpActivity
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import com.synoria.datemyfriend.ui.navigation.NavigationManager
import com.synoria.datemyfriend.ui.profile.dater.MultiSliderPreference
import com.takisoft.fix.support.v7.preference.DatePickerPreference
import com.takisoft.fix.support.v7.preference.DatePickerPreferenceDialogFragmentCompat
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds the state that all the builders and save flows below share. Its fields are public vars, so
 * outside code can set section and settingsListener before the data arrives and read the loaded
 * models afterwards.
 */
open class EditProfileBaseFragment : PreferenceFragmentCompat() {
    /**
     * Set in onViewCreated, together with accountProfileId below. Reading either one before that
     * throws, which is why onCreatePreferences reads the profile id into a local value instead.
     */
    lateinit var accountId: String
    lateinit var accountProfileId: String
    /**
     * Told when loading starts, when the profile and settings are loaded, when loading fails, and
     * when a dater status save begins and ends.
     */
    var settingsListener: SettingsLoaderListener? = null
    /**
     * Created once, by addDaterPreferences or by removeDaterPreferences, and reused afterwards so
     * that later calls add to and remove from the same group.
     */
    var daterSettingsCategory: PreferenceCategory? = null
    var notificationsCategory: PreferenceCategory? = null
    /**
     * Set only by the logout flow's save callback. Once either this flag or preferencesSaveError
     * is true, saveProfile's dater path, savePersonalInfoSettings and the onPause refetch all do
     * nothing.
     */
    var preferencesSaved: Boolean = false
    var preferencesSaveError: Boolean = false
    /**
     * Written by switchUserType and re-read from global preferences by validatePersonalInfo. When
     * true, validateFields adds the dater-only checks and saveProfile changes the server status
     * after a successful save.
     */
    private var isSwitchingToDater: Boolean = false
    var settingsModel: SettingsModel? = null
    var notificationSettingsModel: List<NotificationSettingModel>? = null
    var navigationManager: NavigationManager? = null
    /**
     * Together with savePersonalInfoSettings, this decides whether onPause refetches dater
     * settings. openPersonalInfo clears both before leaving the screen. The public flag
     * savePersonalInfoSettings shares its name with the savePersonalInfoSettings() method further
     * down.
     */
    private var saveProfileSettings: Boolean = false
    var savePersonalInfoSettings: Boolean = false
    var meetPeopleDater: SwitchPreferenceCompat? = null
    /**
     * Read once at construction, then re-read in onCreatePreferences and in
     * updateDaterStatusLocally, so it follows the stored value rather than the server.
     */
    var isDater: Boolean = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
    var notificationsEnabled: Boolean = true
    /**
     * Mirrors the persisted "notificationsDisabled" switch. When true, addNotificationPreferences
     * builds the per-type switches but attaches none of them.
     */
    var notificationsDisabled: Boolean = false
    var user: UserProfileResponseModel? = null
    /**
     * Checked by saveProfileSettingsToCache: "root" builds the full screen, and any other value,
     * including the empty default, builds only the personal-info section.
     */
    var section: String = ""
    /**
     * The chosen birth date. It is parsed from the profile in addBasicPreferences and replaced
     * whenever the spinner dialog picks a date; validateFields runs the 18-year check on it.
     */
    var dateSelected = Calendar.getInstance()
    /**
     * Holds only the combined fetch started in onCreatePreferences. The onPause refetch, the save
     * calls and the delete call are not added to it.
     */
    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement NavigationManager; any other host makes this cast throw
        // ClassCastException as soon as the fragment attaches.
        navigationManager = context as NavigationManager
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        isDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
        // Comes from the same shared preferences that the persistent "notificationsDisabled"
        // switch writes to, so the choice survives across screens.
        notificationsDisabled = preferenceManager.sharedPreferences.getBoolean("notificationsDisabled", false)
        // Starts with an empty themed screen. The sections are added only later, when
        // saveProfileSettingsToCache runs on success or on the cache fallback.
        preferenceScreen = createPreferenceScreen(isDater, true)
        // A local value that shadows the lateinit field, which is not set until onViewCreated
        // runs, after this method.
        val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        settingsListener?.userProfileRequested()
        // Zipping a list emits an Array<Any> whose order matches the list: index 0 is the profile,
        // 1 the dater settings and 2 the notification list. If any one request fails, the whole
        // zip goes to the error handler.
        disposables.add(Observable.zip(
                listOf(
                        ApiClient.getUserProfile(accountProfileId),
                        ApiClient.getDaterSettings(accountProfileId),
                        ApiClient.getNotificationSettings(accountProfileId))
        ) { v -> v }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           // The profile is stored before saveProfileSettingsToCache runs, because
                           // that call builds the screen, and addBasicPreferences dereferences
                           // user's birthDate with !!.
                           user = it[0] as UserProfileResponseModel
                           saveUserProfileLocally()
                           settingsModel = it[1] as SettingsModel
                           notificationSettingsModel = it[2] as List<NotificationSettingModel>
                           // Both helpers run before the screen is built, so whatever they do with
                           // the fresh models happens before any preference reads its default
                           // value.
                           saveDaterSettingsFromServer()
                           saveNotificationsSettingsFromServer()
                           saveProfileSettingsToCache()
                       }, {
                           // The toast is shown only while the fragment is still added, since
                           // getString needs an attached fragment.
                           activity?.run {
                               if (this@EditProfileBaseFragment.isAdded)
                                   Toast.makeText(this, this@EditProfileBaseFragment.getString(R.string.settings_fetch_error), Toast.LENGTH_LONG).show()
                           }
                           settingsListener?.errorLoadingSettings()
                           // The profile comes first for the same reason as on success:
                           // loadSettingsFromCache goes on to build the screen, which needs user.
                           // Each load runs only if its model is still null.
                           loadUserProfileFromCache()
                           loadSettingsFromCache()

                       }))
    }

    // The requests above start in onCreate, which a new view does not repeat, so they are released
    // only when the fragment goes.
    override fun onDestroy() {
        // clear disposes the zip if it is still running, so its callbacks cannot touch the
        // fragment after it is destroyed.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Zeroes the padding of the default list container so that rows reach the edges.
        view?.also {it.setPadding(0,0,0,0)}
        return view
    }

    /**
     * Only DatePickerPreference instances take this branch. The birth-date row built in
     * addBasicPreferences is a plain Preference with its own click handler, so it never reaches
     * here.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if(preference is DatePickerPreference) {
            val dialogFragment = DatePickerPreferenceDialogFragmentCompat()
            val bundle = Bundle()
            bundle.putString("key", "dateOfBirth")
            dialogFragment.arguments = bundle
            // The dialog always edits the key "dateOfBirth" and reports to the parent fragment,
            // not to this one.
            dialogFragment.setTargetFragment(parentFragment, 0)
            activity?.supportFragmentManager?.let {
                dialogFragment.show(it, null)
            }
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onPause() {
        super.onPause()
        // Refetches only when a save flag is on and no save has finished or failed, and only when
        // settingsModel already exists. The result replaces settingsModel.
        if ((saveProfileSettings || savePersonalInfoSettings) && !preferencesSaved && !preferencesSaveError) {
            settingsModel?.let {
                ApiClient.getDaterSettings(accountProfileId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                   settingsModel = it as SettingsModel
                                   saveDaterSettingsFromServer()
                                   saveNotificationsSettingsFromServer()
                               }, {
                                   activity?.run {
                                       if (this@EditProfileBaseFragment.isAdded)
                                           Toast.makeText(this, this@EditProfileBaseFragment.getString(R.string.settings_fetch_error), Toast.LENGTH_LONG).show()
                                   }
                                   settingsListener?.errorLoadingSettings()
                               })
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_ID.value, "")
        accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        // Clears the stored switching flag each time a view is created, so validatePersonalInfo
        // starts from false until switchUserType sets it again.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_SWITCHING_TO_DATER.value, false).apply()
    }

    /**
     * Adds the dater section to the current screen. The category and the switch are created only
     * once. Every other row is a new object on each call, and removeDaterPreferences strips those
     * rows by key.
     */
    fun addDaterPreferences() {
        val category = preferenceScreen
        if (daterSettingsCategory == null) {
            daterSettingsCategory = PreferenceCategory(category.context)
            daterSettingsCategory?.let {
                it.title = getString(R.string.dater_settings_category_preference_title)
                it.isIconSpaceReserved = false
            }
            category.addPreference(daterSettingsCategory)
        }
        if (meetPeopleDater == null) {
            // Non-persistent, so toggling never writes "isDater" to shared preferences; the shown
            // state is driven only by code here and in the confirm dialog.
            meetPeopleDater = SwitchPreferenceCompat(daterSettingsCategory?.context).apply {
                isPersistent=false
            }
            meetPeopleDater?.apply {
                widgetLayoutResource = R.layout.preference_widget_switch_compat
                key = "isDater"
                title = getString(R.string.meet_people_preference_title)
                setDefaultValue(isDater)
                isChecked = true
                isIconSpaceReserved = false
                // A click has already toggled the switch before this runs, so the handler flips it
                // back and lets showConfirmSwitchUserTypeDialog decide. Returning false lets the
                // click continue to the fragment's tree handling.
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    it as SwitchPreferenceCompat
                    it.isChecked = !it.isChecked
                    showConfirmSwitchUserTypeDialog(R.string.switch_to_wingman_profile_question)
                    false
                }
            }
        }

        val myDaterPrefs = Preference(daterSettingsCategory?.context)
        myDaterPrefs.apply {
            key = "daterSettings"
            title = getString(R.string.my_personal_info_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openPersonalInfo()
                false
            }
        }

        val aboutYouPrefs = EditTextPreference(daterSettingsCategory?.context)
        aboutYouPrefs.apply {
            key = "aboutYou"
            title = getString(R.string.about_you_preference_title)
            // Both the summary and the default come from the profile bio, with a fixed placeholder
            // when there is none. The default only takes effect when "aboutYou" is not already
            // stored.
            summary = user?.userProfile?.bio ?: "Something about me"
            this.setDefaultValue(user?.userProfile?.bio ?: "Something about me")
            dialogLayoutResource = R.layout.preference_dialog_edittext
            isIconSpaceReserved = false
            this.setOnPreferenceChangeListener(ValueSummaryUpdater)
        }

        val zipcodePreferences = EditTextPreference(daterSettingsCategory?.context)
        zipcodePreferences.apply {
            key = "zipcode"
            title = getString(R.string.zipcode_preference_title)

            summary = user?.userProfile?.zipcode
            this.setDefaultValue(user?.userProfile?.zipcode)
            dialogLayoutResource = R.layout.preference_dialog_edittext
            isIconSpaceReserved = false
            this.setOnPreferenceChangeListener(ValueSummaryUpdater)
        }

        val locationPreferences = ListPreference(daterSettingsCategory?.context)
        locationPreferences.apply {
            key = "location"
            title = getString(R.string.location_preference_title)
            summary = settingsModel?.daterSettings?.location?.value?.value
            isIconSpaceReserved = false
            // Without a stored value, fall back to the first part of the raw setting value
            this.setDefaultValue(
                if (settingsModel?.daterSettings?.location?.value?.value.isNullOrEmpty()) {
                    // For example, an empty value with settingValue "25,50" gives the default
                    // "25". A null settingValue gives a null default.
                    settingsModel?.daterSettings?.location?.value?.settingValue?.split(",")?.first()
                } else {
                    settingsModel?.daterSettings?.location?.value?.value
                }
            )
            entryValues = locationEntryValues()
            entries = locationEntries()
            this.setOnPreferenceChangeListener(ValueSummaryUpdater)
        }

        // The !! holds here because daterSettingsCategory was created above or by an earlier call.
        val agePreferences = MultiSliderPreference(daterSettingsCategory?.context!!)
        agePreferences.apply {
            key = "matchAge"
            title = getString(R.string.match_age_preference_title)
            setDefaultValue(settingsModel?.matchSettings?.age)
            isIconSpaceReserved = false
        }

        val ethnicityPreferences = MultiSelectListPreference(daterSettingsCategory?.context)
        ethnicityPreferences.apply {
            key = "matchEthnicity"
            title = getString(R.string.match_ethnicity_preference_title)
            entries = matchEthnicitySettingsEntries()
            entryValues = matchEthnicitySettingsEntryValues()
            // The current values and the default come from the same helper, so a key that is not
            // yet stored starts with those selections.
            values = matchEthnicitySettingsValues()
            setDefaultValue(matchEthnicitySettingsValues())
            isIconSpaceReserved = false
        }

        val religionPreferences = MultiSelectListPreference(daterSettingsCategory?.context)
        religionPreferences.apply {
            key = "matchReligion"
            title = getString(R.string.match_religion_preference_title)
            entries = matchReligionSettingsEntries()
            entryValues = matchReligionSettingsEntryValues()
            values = matchReligionSettingsValues()
            setDefaultValue(matchReligionSettingsValues())
            isIconSpaceReserved = false
        }

        val traitsPreferences = MultiSelectListPreference(daterSettingsCategory?.context)
        traitsPreferences.apply {
            key = "myTraits"
            title = getString(R.string.my_traits_preference_title)
            entries = myTraitsSettingsEntries()
            entryValues = myTraitsSettingsEntryValues()
            values = myTraitsSettingsValues()
            setDefaultValue(myTraitsSettingsValues())
            isIconSpaceReserved = false
        }

        val activitiesAndInterestsPreferences = MultiSelectListPreference(daterSettingsCategory?.context)
        activitiesAndInterestsPreferences.apply {
            key = "myActivitiesAndInterests"
            title = getString(R.string.my_activities_and_interests_preference_title)
            entries = myInterestsSettingsEntries()
            entryValues = myInterestsSettingsEntryValues()
            values = myInterestsSettingsValues()
            setDefaultValue(myInterestsSettingsValues())
            isIconSpaceReserved = false
        }

        val genderPreferences = MultiSelectListPreference(daterSettingsCategory?.context)
        genderPreferences.apply {
            key = "matchGender"
            title = getString(R.string.match_gender_preference_title)
            entries = genderSettingsEntries()
            entryValues = genderSettingsEntryValues()
            values = genderSettingsValues()
            setDefaultValue(genderSettingsValues())
            isIconSpaceReserved = false
        }



        // findPreference searches the whole screen, so the switch is added only if no "isDater"
        // row exists anywhere, and repeated calls never show two switches.
        if (findPreference<SwitchPreferenceCompat>("isDater") == null) {
            daterSettingsCategory?.addPreference(meetPeopleDater)
        }
        // The order of these calls is the on-screen order: gender is listed before age even though
        // it is built later.
        daterSettingsCategory?.addPreference(myDaterPrefs)
        daterSettingsCategory?.addPreference(aboutYouPrefs)
        daterSettingsCategory?.addPreference(zipcodePreferences)
        daterSettingsCategory?.addPreference(locationPreferences)
        daterSettingsCategory?.addPreference(genderPreferences)
        daterSettingsCategory?.addPreference(agePreferences)
        daterSettingsCategory?.addPreference(ethnicityPreferences)
        daterSettingsCategory?.addPreference(religionPreferences)
        daterSettingsCategory?.addPreference(traitsPreferences)
        daterSettingsCategory?.addPreference(activitiesAndInterestsPreferences)
    }

    fun addWingmanPreferences() {
        // Runs first because, when no dater category exists yet, it creates one and adds it to the
        // screen, giving the wingman switch a parent.
        removeDaterPreferences()
        meetPeopleDater = SwitchPreferenceCompat(daterSettingsCategory?.context).apply {
            isPersistent=false
        }
        meetPeopleDater?.apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "isDater"
            title = getString(R.string.meet_people_preference_title)
            // Shown off because this layout is for a wingman. Like the dater switch, it is
            // non-persistent.
            isChecked = false
            isIconSpaceReserved = false
        }

        if (findPreference<SwitchPreferenceCompat>("isDater") == null) {
            daterSettingsCategory?.addPreference(meetPeopleDater)
        }
        // Same flip-back-and-confirm handling as the dater switch, but asks the switch-to-dater
        // question.
        meetPeopleDater?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            it as SwitchPreferenceCompat
            it.isChecked = !it.isChecked
            showConfirmSwitchUserTypeDialog(R.string.switch_to_dater_profile_question)
            false
        }
    }

    /**
     * Requires user and its birthDate to be loaded: the !! calls below throw otherwise. Each call
     * appends another "about you" category to the screen.
     */
    fun addBasicPreferences() {
        val category = preferenceScreen
        category.isIconSpaceReserved = false

        val aboutYouPrefs = PreferenceCategory(category.context)
        aboutYouPrefs.apply {
            title = getString(R.string.about_you_category_preference_title)
            isIconSpaceReserved = false
        }
        category.addPreference(aboutYouPrefs)

        val namePrefs = EditTextPreference(aboutYouPrefs.context)
        namePrefs.apply {
            key = "name"
            title = getString(R.string.name_preference_title)

            // First and last name are joined with one space, for example "Ana" and "Lee" give "Ana
            // Lee". validateFields later checks the stored "name" for emptiness.
            summary = "${user?.userProfile?.firstName}" + " " +"${user?.userProfile?.lastName}"
            setDefaultValue("${user?.userProfile?.firstName}" + " " + "${user?.userProfile?.lastName}")
            isIconSpaceReserved = false
            // SummaryUpdater shows the typed text as the summary, because this is an
            // EditTextPreference.
            setOnPreferenceChangeListener(SummaryUpdater)
        }

        val emailPrefs = EditTextPreference(aboutYouPrefs.context)
        emailPrefs.apply {
            key = "email"
            title = getString(R.string.email_preference_title)
            summary = user?.userProfile?.account?.email
            setDefaultValue(user?.userProfile?.account?.email)
            dialogLayoutResource = R.layout.preference_dialog_edittext
            isIconSpaceReserved = false
            setOnPreferenceChangeListener(SummaryUpdater)
        }

        // A plain Preference, not a DatePickerPreference, so its value is written straight through
        // the editor opened by run, not through a dialog.
        val dateOfBirthPrefs = Preference(aboutYouPrefs.context)
        val sharedPreferences = preferenceManager.sharedPreferences
        sharedPreferences.edit().run {
            dateOfBirthPrefs.apply {
                key = "dateOfBirth"
                title = getString(R.string.date_of_birth_preference_title)
                summary = DaterSettingsUtils.formattedDate(user?.userProfile?.birthDate!!)
                isIconSpaceReserved = false
                // The stored form comes from simpleFormat and the summary from formattedDate.
                // commit writes synchronously, so validateFields can read "dateOfBirth"
                // immediately.
                putString("dateOfBirth", DaterSettingsUtils.simpleFormat(user?.userProfile?.birthDate!!))
                commit()

                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                // Parses the start of the text, so "1990-05-17T00:00:00.000Z" yields 17 May 1990,
                // and any characters after the seconds are ignored. Text that does not start in
                // this pattern throws ParseException.
                dateSelected.time = format.parse(user?.userProfile?.birthDate!!)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The spinner opens at dateSelected. The fallback of today's day and month, 18
                    // years back, applies only when dateSelected is null.
                    val dialog = SpinnerDatePickerDialogBuilder()
                            .context(activity) // use getActivity() for fragments.
                            .callback { _, year, monthOfYear, dayOfMonth ->
                                dateSelected = Calendar.getInstance()
                                dateSelected?.set(year, monthOfYear, dayOfMonth)
                                // Calendar months are zero-based, so picking year 1990,
                                // monthOfYear 4 and day 17 gives "5/17/1990". The same text
                                // becomes the summary and the stored value.
                                var date = "${monthOfYear + 1}/${dayOfMonth}/${year}"
                                dateOfBirthPrefs.summary = date
                                putString("dateOfBirth", date)
                                commit()
                            }
                            .spinnerTheme(R.style.NumbePickerStyle)
                            .year(dateSelected?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR) - 18)
                            .monthOfYear(dateSelected?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH))
                            .dayOfMonth(dateSelected?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                            .build()
                    dialog.show()
                    // Returning true marks the click as handled, so nothing else reacts to it.
                    true
                }
                onPreferenceChangeListener = SummaryUpdater
            }
        }

        val changePasswordPreference = Preference(aboutYouPrefs.context).apply {
            key = "changePassword"
            title = getString(R.string.change_password_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openChangePassword()
                true
            }
        }

        aboutYouPrefs.addPreference(namePrefs)
        aboutYouPrefs.addPreference(emailPrefs)
        aboutYouPrefs.addPreference(dateOfBirthPrefs)
        aboutYouPrefs.addPreference(changePasswordPreference)

    }

    /**
     * Clearing both flags keeps onPause from refetching while the user moves to the nested
     * personal-info screen.
     */
    fun openPersonalInfo() {
        val personalInfo = EditPersonalInfoContainerFragment.newInstance()
        saveProfileSettings = false
        savePersonalInfoSettings = false
        navigationManager?.replaceCurrentTabFragment(personalInfo, true)
    }

    fun openChangePassword() {
        // activity!! throws if the fragment is detached. The extra carries the account id from the
        // profile, which is null when no profile is loaded.
        val intent = Intent(activity!!, ChangePasswordActivity::class.java).also {
            it.putExtra(Constants.INTENT_EXTRA_ACCOUNT_ID, user?.userProfile?.account?.id)
        }
        startActivity(intent)
    }

    fun addMenuPreferences() {
        val category = preferenceScreen
        // A category with an empty title, used to group the help and logout rows.
        val category_second = PreferenceCategory(category.context)
        category_second.title = ""
        category.addPreference(category_second)

        val showTutorialPrefs = Preference(category_second.context)
        showTutorialPrefs.apply {
            key = "showTutorial"
            title = getString(R.string.tutorial_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                showTutorialDialog()
                true
            }
        }

        val aboutUsPrefs = Preference(category_second.context)
        aboutUsPrefs.apply {
            key = "aboutUs"
            title = getString(R.string.about_us_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(createHelpIntent(HelpSection.ABOUT_US))
                true
            }
        }

        val faqsPreference = Preference(category_second.context)
        faqsPreference.apply {
            key = "faqsPreference"
            title = getString(R.string.faqs_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(createHelpIntent(HelpSection.FAQS))
                true
            }
        }

        val termsAndConditionsPrefs = Preference(category_second.context)
        termsAndConditionsPrefs.apply {
            key = "terms"
            title = getString(R.string.terms_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(createHelpIntent(HelpSection.TERMS_AND_CONDITIONS))
                true
            }
        }

        val privacyPrefs = Preference(category_second.context)
        privacyPrefs.apply {
            key = "privacy"
            title = getString(R.string.privacy_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(createHelpIntent(HelpSection.PRIVACY_POLICY))
                true
            }
        }

        val logoutPrefs = Preference(category_second.context)
        logoutPrefs.apply {
            key = "logout"
            title = getString(R.string.logout_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // A new repository is built on each click, around the app's Firebase auth
                // instance.
                val authFirebaseRepository = AuthFirebaseRepository(App.firebaseAuthInstance())
                // A dater's preferences are saved first, and logout happens only on success. A
                // failed save sets preferencesSaveError, which blocks later saves. With no
                // settingsModel, a dater's click does nothing. A wingman is logged out at once.
                if (isDater) {
                    settingsModel?.let {
                        this@EditProfileBaseFragment.savePreferencesToServer { _, success ->
                            if (!success) {
                                preferencesSaveError = true
                            } else {
                                preferencesSaved = true
                                this@EditProfileBaseFragment.logUserOut(authFirebaseRepository, this@EditProfileBaseFragment.preferenceManager.sharedPreferences)
                            }
                        }
                    }
                } else {
                    this@EditProfileBaseFragment.logUserOut(authFirebaseRepository, this@EditProfileBaseFragment.preferenceManager.sharedPreferences)
                }
                true
            }
        }

        category_second.addPreference(showTutorialPrefs)
        category_second.addPreference(aboutUsPrefs)
        category_second.addPreference(faqsPreference)
        category_second.addPreference(termsAndConditionsPrefs)
        category_second.addPreference(privacyPrefs)
        category_second.addPreference(logoutPrefs)

        // A separate category keeps the delete row apart from the menu rows.
        val category_last = PreferenceCategory(category.context)
        category_second.title = ""
        category.addPreference(category_last)

        val deletePreference = Preference(category_last.context)
        deletePreference.apply {
            key = "delete"
            title = getString(R.string.delete_preference_title)
            isIconSpaceReserved = false
            this.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Deletion always goes through the confirmation dialog first.
                showDeleteAccountDialog()
                true
            }
        }
        category_last.addPreference(deletePreference)
    }

    /**
     * Adds the notification section to the current screen. The category and the master switch are
     * created only once. The nine per-type switches are new objects on each call and are attached
     * only while notifications are on. The master switch's handler calls this method again when
     * they are re-enabled.
     */
    fun addNotificationPreferences() {
        val category = preferenceScreen
        category.isIconSpaceReserved = false
        if (notificationsCategory == null) {
            notificationsCategory = PreferenceCategory(category.context)
            notificationsCategory?.let {
                it.title = getString(R.string.notifications_category_preference_title)
                it.isIconSpaceReserved = false
            }
            category.addPreference(notificationsCategory)
        }

        // Left persistent, so its value is stored under "notificationsDisabled", which
        // onCreatePreferences reads on the next build.
        if (findPreference<SwitchPreferenceCompat>("notificationsDisabled") == null) {
            SwitchPreferenceCompat(notificationsCategory?.context).apply {
                widgetLayoutResource = R.layout.preference_widget_switch_compat
                key = "notificationsDisabled"
                title = "No notifications"
                setDefaultValue(notificationsDisabled)
                isIconSpaceReserved = false
                this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, notifications ->
                    notificationsDisabled = notifications as Boolean
                    // Disabling removes the type rows, writes false to every type key and then
                    // calls saveNotificationSettings, ignoring both its result and its error.
                    // Returning true lets the new value persist.
                    if (notifications) {
                        removeNotificationPreferences()
                        clearNotificationSettings()
                        saveNotificationSettings().subscribe({}, {})
                    } else {
                        // Re-enabling writes true to every type key before rebuilding, so the new
                        // switches find stored values of true once they are attached.
                        resetNotificationSettings()
                        addNotificationPreferences()
                        saveNotificationSettings().subscribe({}, {})
                    }
                    true
                }
            }.also { notificationsCategory?.isIconSpaceReserved = false; notificationsCategory?.addPreference(it) }
        }
        val friendRequestPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "friendRequest"
            title = getString(R.string.friend_request_preference_title)
            isIconSpaceReserved = false

            // A type counts as enabled unless the server lists it as disabled. No entry at all, or
            // no list, gives a default of true. The default applies only when "friendRequest" is
            // not already stored.
            val model = notificationSettingsModel?.filter { it.type == "FRIEND_REQUEST" }?.firstOrNull()
            val predicate = model == null || !model.disabled
            setDefaultValue(predicate)
        }
        val friendRequestAcceptedPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "friendRequestAccepted"
            title = getString(R.string.friend_request_accepted_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "ACCEPTED_FRIEND_REQUEST" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val groupChatStartedPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "groupChatStarted"
            title = getString(R.string.group_chat_started_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "GROUP_CHAT_STARTED" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val newFavoritePreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "newFavorite"
            title = getString(R.string.new_favorite_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "NEW_FAVORITE" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val newChatMessagePreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "newChatMessage"
            title = getString(R.string.new_chat_message_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "NEW_CHAT_MESSAGE" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val chatBetweenDatersStartedPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "chatBetweenDatersStarted"
            title = getString(R.string.chat_between_daters_started_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "DATERS_CHAT_STARTED" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val addedAsFavoritePreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "addedAsFavorite"
            title = getString(R.string.added_as_favorite_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "ADDED_AS_FAVORITE" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val dateChatRemindersPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "dateChatReminders"
            title = getString(R.string.date_chat_reminders_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "IDLE_DATER_CHAT" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }
        val dealRemindersPreference = SwitchPreferenceCompat(notificationsCategory?.context).apply {
            widgetLayoutResource = R.layout.preference_widget_switch_compat
            key = "dealReminders"
            title = getString(R.string.deal_reminders_preference_title)
            isIconSpaceReserved = false

            val model = notificationSettingsModel?.filter { it.type == "IDLE_DEAL_WINGMEN_CHAT" }?.firstOrNull()
            setDefaultValue(model == null || !model.disabled)
        }

        // When disabled, the switches built above are discarded without being attached.
        if (!notificationsDisabled) {
            notificationsCategory?.addPreference(friendRequestPreference)
            notificationsCategory?.addPreference(friendRequestAcceptedPreference)
            notificationsCategory?.addPreference(groupChatStartedPreference)
            notificationsCategory?.addPreference(newFavoritePreference)
            notificationsCategory?.addPreference(newChatMessagePreference)
            notificationsCategory?.addPreference(chatBetweenDatersStartedPreference)
            notificationsCategory?.addPreference(addedAsFavoritePreference)
            notificationsCategory?.addPreference(dateChatRemindersPreference)
            notificationsCategory?.addPreference(dealRemindersPreference)
        }
    }

    /**
     * Maps a switch key to its server type and display name. For example "newFavorite" with false
     * gives type "NEW_FAVORITE", name "New favorite" and value false.
     */
    fun getNotificationSettingModelForSetting(item: String, value: Boolean): NotificationSettingModel {
        // Preference key -> (notification type, display name)
        val settings = mapOf(
                "friendRequest" to Pair("FRIEND_REQUEST", "Friend request"),
                "friendRequestAccepted" to Pair("ACCEPTED_FRIEND_REQUEST", "Friend request accepted"),
                "groupChatStarted" to Pair("GROUP_CHAT_STARTED", "Group chat started"),
                "newFavorite" to Pair("NEW_FAVORITE", "New favorite"),
                "newChatMessage" to Pair("NEW_CHAT_MESSAGE", "New chat message"),
                "addedAsFavorite" to Pair("ADDED_AS_FAVORITE", "Added as favorite"),
                "chatBetweenDatersStarted" to Pair("DATERS_CHAT_STARTED", "Chat between daters started"),
                "dateChatReminders" to Pair("IDLE_DATER_CHAT", "Dater chat reminders"),
                "dealReminders" to Pair("IDLE_DEAL_WINGMEN_CHAT", "Deal reminders"))
        // A key that is not in the map makes the !! throw NullPointerException.
        val type = settings[item]?.first!!
        val name = settings[item]?.second!!
        return NotificationSettingModel(type, name, value)
    }

    fun removeNotificationPreferences() {
        val category = preferenceScreen
        if (notificationsCategory != null) {
            arrayOf("friendRequest", "friendRequestAccepted", "groupChatStarted", "newFavorite", "newChatMessage",
                    "addedAsFavorite", "chatBetweenDatersStarted", "dateChatReminders", "dealReminders").forEach {
                // Keys that are not present are skipped. The master switch is not in this list, so
                // it stays.
                notificationsCategory?.findPreference<Preference>(it)?.let { preference ->
                    notificationsCategory?.removePreference(preference)
                }
            }
        }
    }

    fun resetNotificationSettings() {
        val editor = preferenceManager.sharedPreferences.edit()
        arrayOf("friendRequest", "friendRequestAccepted", "groupChatStarted", "newFavorite", "newChatMessage",
                "addedAsFavorite", "chatBetweenDatersStarted", "dateChatReminders", "dealReminders").forEach {
            // commit writes synchronously, so an addNotificationPreferences call right after this
            // sees every type as true.
            editor.putBoolean(it, true)
        }
        editor.commit()

    }

    fun clearNotificationSettings() {
        val editor = preferenceManager.sharedPreferences.edit()
        arrayOf("friendRequest", "friendRequestAccepted", "groupChatStarted", "newFavorite", "newChatMessage",
                "addedAsFavorite", "chatBetweenDatersStarted", "dateChatReminders", "dealReminders").forEach {
            // Writes false for all nine keys, matching the disabled master switch.
            editor.putBoolean(it, false)
        }
        editor.commit()
    }

    /**
     * Returns one line per failed check. An empty string means everything passed. The "name",
     * "email" and "dateOfBirth" casts assume addBasicPreferences has stored those keys; a missing
     * key makes the cast throw.
     */
    fun validateFields() : String {
        var errorMessage = ""
        val sharedPreferences = preferenceManager.sharedPreferences.all
        // Runs first because it also refreshes isSwitchingToDater from storage, and that flag
        // decides below whether the dater checks run.
        errorMessage += validatePersonalInfo()
        if (errorMessage.isNotEmpty()) {
            errorMessage += "\n"
        }
        if((sharedPreferences.get("name") as String).isEmpty()) {
            errorMessage += "-You must enter your first and last name\n"
        }
        if(!(sharedPreferences.get("email") as String).isValidEmail()) {
            errorMessage += "-You must enter a valid email address\n"
        }
        if((sharedPreferences.get("dateOfBirth") as String).isEmpty()) {
            errorMessage += "-You must enter your date of birth\n"
        }
        else {
            // The result is compared with false, so only a definite under-18 result adds this
            // line.
            if(dateSelected?.isOlder18Years() == false) {
                errorMessage += "-You must be 18 years or older\n"
            }
        }

        if(isSwitchingToDater) {
            // The elvis inside the template turns a missing key into an empty string, so a missing
            // value fails this check.
            if("${sharedPreferences.get("zipcode") ?: ""}".isEmpty()) {
                errorMessage += "-You must enter your zip code\n"
            }
            if("${sharedPreferences.get("aboutYou") ?: ""}".isEmpty()) {
                errorMessage += "-You must tell us a bit about you\n"
            }
            if("${sharedPreferences.get("location") ?: ""}".isEmpty()) {
                errorMessage += "-You must select the location radius\n"
            }
            // toString turns a missing key into "null", which is not empty, so only a stored empty
            // string fails these three checks.
            if (sharedPreferences.get("gender").toString().isEmpty()) {
                errorMessage += "-You must select your height\n"
            }
            if (sharedPreferences.get("race").toString().isEmpty()) {
                errorMessage += "-You must select your ethnicity\n"
            }
            if (sharedPreferences.get("religion").toString().isEmpty()) {
                errorMessage += "-You must select your religion\n"
            }
            // Match sets are cast directly, so each key must be stored as a string set or the cast
            // throws.
            if ((sharedPreferences.get("matchGender") as Set<*>).isEmpty()) {
                errorMessage += "-You must select match gender\n"
            }
            if ((sharedPreferences.get("matchEthnicity") as Set<*>).isEmpty()) {
                errorMessage += "-You must select match ethnicity\n"
            }
            if ((sharedPreferences.get("matchReligion") as Set<*>).isEmpty()) {
                errorMessage += "-You must select match religion\n"
            }
            // Requires at least five items: for example, 4 selected traits add this line and 5
            // pass.
            if ((sharedPreferences.get("myTraits") as Set<*>).size < 5) {
                errorMessage += "-Please, select a minimum of 5 Traits\n"
            }
            if ((sharedPreferences.get("myActivitiesAndInterests") as Set<*>).size < 5) {
                errorMessage += "-Please, select a minimum of 5 Activities And Interests\n"
            }

        }
        return errorMessage
    }

    fun validatePersonalInfo(): String {
        var errorMessage = ""
        // Refreshed from storage on every call, overwriting whatever value the field held before.
        isSwitchingToDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_SWITCHING_TO_DATER.value, false)
        if (isSwitchingToDater) {
            val genders = settingsModel?.daterSettings?.gender?.filter { it.selected == true }
            // The !! throws when settingsModel or its gender list is null. Selection flags come
            // from the onChange listener in setupPersonalInfoPreferences or from the server model.
            val gender = if (genders?.isNotEmpty()!!) genders?.first() else null
            val ethnicity = settingsModel?.daterSettings?.ethnicity?.filter { it.selected == true }?.firstOrNull()
            val religion = settingsModel?.daterSettings?.religion?.filter { it.selected == true }?.firstOrNull()

            if (gender == null
                    || religion == null
                    || ethnicity == null) {
                errorMessage = "-You must complete your personal info"
            }
        }
        return errorMessage
    }

    fun setupPersonalInfoPreferences() {
        val themeWrapper: ContextThemeWrapper
        val typedValue = TypedValue()
        activity?.theme?.resolveAttribute(R.attr.preferenceTheme, typedValue, true)
        val theme= typedValue.resourceId
        themeWrapper = ContextThemeWrapper(activity, theme)
        val sharedPreferencesEditor = preferenceManager.sharedPreferences.edit()
        // Removes both the rows and their stored values for these keys. Because setDefaultValue
        // only applies to keys that are not stored, this lets the new rows start from the
        // selections in settingsModel.
        val keys = arrayOf("gender", "race", "religion")
        keys.forEach { key ->
            val prefItem = daterSettingsCategory?.findPreference<Preference>(key)
            if(prefItem != null) {
                daterSettingsCategory?.removePreference(prefItem)
            }
            sharedPreferencesEditor.remove(key)
        }
        sharedPreferencesEditor.apply()
        // Replaces the whole screen, so this section shows on its own, without the other
        // categories.
        preferenceScreen = preferenceManager.createPreferenceScreen(themeWrapper)
        val category = preferenceScreen
        category.isIconSpaceReserved = false

        val aboutYouPrefs = PreferenceCategory(category.context)
        aboutYouPrefs.apply {
            isIconSpaceReserved = false
            title = getString(R.string.my_personal_info_category_preference_title)

        }

        val personalInfoCategoryDescription = Preference(aboutYouPrefs.context).apply {
            summary =  getString(R.string.my_personal_info_category_preference_title)
            isIconSpaceReserved = false
        }
        category.addPreference(aboutYouPrefs)

        val personalInfoCategoryDescription2 = Preference(aboutYouPrefs.context).apply {
            summary =  getString(R.string.personal_info_category_description)
            key = "personalInfoCategoryDescription"
            isIconSpaceReserved = false
        }

        val genderPrefs = ListPreference(aboutYouPrefs.context)
        genderPrefs.apply {
                title = getString(R.string.gender_preference_title)
                key="gender"
                isIconSpaceReserved = false

                val selectedGenders = settingsModel?.daterSettings?.gender?.filter { it.selected == true }
                // The first gender marked selected becomes the default. With none selected, the
                // default is an empty string.
                val singleGender = if (selectedGenders?.isNotEmpty()!!) selectedGenders?.first() else null
                if (singleGender == null) {
                    summary = ""
                    setDefaultValue("")
                    entries = genderSettingsEntries()
                    entryValues = genderSettingsEntryValues()
                } else {
                    summary = singleGender.settingValue
                    setDefaultValue(singleGender.settingValue)
                    entries = genderSettingsEntries()
                    entryValues = genderSettingsEntryValues()
                }
            }

        val racePrefs = ListPreference(aboutYouPrefs.context)
        racePrefs.apply {
                key="race"
                title = getString(R.string.race_preference_title)
                isIconSpaceReserved = false
                val singleRace = settingsModel?.daterSettings?.ethnicity?.filter { it.selected == true }?.firstOrNull()
                if (singleRace == null) {
                    summary = ""
                    setDefaultValue("")
                    entries = raceSettingsEntries()
                    entryValues = raceSettingsEntryValues()
                } else {
                    entries = raceSettingsEntries()
                    entryValues = raceSettingsEntryValues()
                    summary = singleRace.settingValue
                    setDefaultValue(singleRace.settingValue)
                }
            }

        val religionPrefs = ListPreference(aboutYouPrefs.context)
        religionPrefs.apply {
                key="religion"
                title = getString(R.string.religion_preference_title)
                isIconSpaceReserved = false

                val singleReligion = settingsModel?.daterSettings?.religion?.filter { it.selected == true }?.firstOrNull()
                if (singleReligion == null) {
                    summary = ""
                    setDefaultValue("")
                    entries = religionSettingsEntries()
                    entryValues = religionSettingsEntryValues()
                } else {
                    summary = singleReligion.settingValue
                    setDefaultValue(singleReligion.settingValue)
                    entries = religionSettingsEntries()
                    entryValues = religionSettingsEntryValues()
                }
        }

        // Marks the server model whose settingValue equals the chosen value as selected, and the
        // others as not. validatePersonalInfo reads these flags.
        val onChange = Preference.OnPreferenceChangeListener { preference, newValue ->
            preference.summary = newValue as String
            // For example, choosing "X" for "race" marks each ethnicity entry whose settingValue
            // is "X" as selected and clears every other one.
            when (preference.key) {
                "race" -> {
                    settingsModel?.daterSettings?.ethnicity?.forEach { model ->
                        model.selected = model.settingValue == newValue
                    }
                }

                "religion" -> {
                    settingsModel?.daterSettings?.religion?.forEach { model ->
                        model.selected = model.settingValue == newValue
                    }
                }
                "gender" -> {
                    settingsModel?.daterSettings?.gender?.forEach { model ->
                        model.selected = model.settingValue == newValue
                    }
                }
            }

            // Returning true also stores the new value under the row's key, where validateFields
            // reads "gender", "race" and "religion".
            true
        }

        genderPrefs.onPreferenceChangeListener = onChange
        racePrefs.onPreferenceChangeListener = onChange
        religionPrefs.onPreferenceChangeListener = onChange

        aboutYouPrefs.apply {
            this.addPreference(personalInfoCategoryDescription2)
            this.addPreference(genderPrefs)
            this.addPreference(racePrefs)
            this.addPreference(religionPrefs)
        }
    }

    /**
     * A shared change listener that only rewrites summaries and always accepts the new value. Two
     * keys are handled first; after that, the preference's type decides.
     */
    object SummaryUpdater : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            when (preference.key) {
                "affectionMatch" -> {
                    preference.summary = (newValue as Long).toString()
                }

                "religionImportanceMatch" -> {
                    // The stored index is zero-based and shown one-based: 0 is displayed as "1".
                    preference.summary = "${(newValue as Int) + 1}"
                }
                else -> {
                    when (preference) {
                        is EditTextPreference -> {
                            preference.summary = newValue as String
                        }

                        is MultiSelectListPreference -> {
                            // Joins entry labels in entryValues order, not in selection order. For
                            // example, entryValues [a, b, c], entries [A, B, C] and selection {c,
                            // a} give "A, C". substring(2) drops the leading ", ", and no
                            // selection gives an empty summary.
                            val entryValues = preference.entryValues!!
                            val selectedValue = newValue as HashSet<String>?
                            val newSelectedValue = selectedValue ?: hashSetOf<String>()
                            val summaryBuilder = StringBuilder()
                            for (i in entryValues.indices) {
                                if (newSelectedValue.contains(entryValues[i].toString()))
                                    summaryBuilder.append(", ").append(preference.entries[i].toString())
                            }
                            val summaryString = if (summaryBuilder.isNotEmpty()) summaryBuilder.substring(2) else ""
                            preference.summary = summaryString
                        }

                        is CheckBoxPreference -> {
                            val newSelectedValue = newValue as Boolean
                            preference.summary = if (newSelectedValue) "Yes" else "No"
                        }
                    }
                }
            }

            return true
        }
    }

    /**
     * Like SummaryUpdater, but it picks the branch by type first and has no key-specific number
     * formats. It also always accepts the value.
     */
    object ValueSummaryUpdater : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            when (preference) {
                is EditTextPreference -> {
                    preference.summary = newValue as String
                }

                is MultiSelectListPreference -> {
                    val entryValues = preference.entryValues!!
                    val selectedValue = newValue as HashSet<String>?
                    val newSelectedValue = selectedValue ?: hashSetOf<String>()
                    val summaryBuilder = StringBuilder()
                    for (i in entryValues.indices) {
                        if (newSelectedValue.contains(entryValues[i].toString()))
                            summaryBuilder.append(", ").append(preference.entries[i].toString())
                    }
                    val summaryString = if (summaryBuilder.isNotEmpty()) summaryBuilder.substring(2) else ""
                    preference.summary = summaryString
                }

                is CheckBoxPreference -> {
                    val newSelectedValue = newValue as Boolean
                    preference.summary = if (newSelectedValue) "Yes" else "No"
                }

                is MultiSliderPreference -> {
                    val newSelectedValue = newValue as String
                }
                else -> {
                    // Other preference types change their summary only for these two keys. Any
                    // other key leaves the summary as it was.
                    when (preference.key) {
                        "date_of_birth" -> {
                            preference.summary = newValue as String
                        }
                        "show_tutorial" -> {
                            preference.summary = newValue as String
                        }
                    }
                }
            }

            return true
        }
    }

    fun showDeleteAccountDialog() {
        // Only the positive button deletes; the negative one just closes the dialog.
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.delete_account_confirmation_title))
                .setIcon(R.drawable.ic_delete_acc)
                .setMessage(getString(R.string.delete_account_confirmation_message))
                .setPositiveButton(R.string.dialog_response_yes) { _, _ ->
                    deleteAccount()
                }
                .setNegativeButton(R.string.dialog_response_no) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
    }

    fun showTutorialDialog() {
        AlertDialog.Builder(activity)
                .setTitle(getString(R.string.show_tutorial_again_message))
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.dialog_response_ok) { _, _ ->
                    GlobalSharedPreferences.run {
                        // Resets all five tutorial-completed flags to false, so each tutorial is
                        // treated as not yet completed. apply writes in the background.
                        put(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value, false)
                        put(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value, false)
                        put(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, false)
                        put(GlobalPersistenceKeys.PROFILE_TUTORIAL_COMPLETED.value, false)
                        put(GlobalPersistenceKeys.FAVORITES_TUTORIAL_NODATA_COMPLETED.value, false)
                        apply()
                    }
                }
                .setNegativeButton(R.string.dialog_response_cancel) { _, _ ->
                }
                .show()
    }

    fun showConfirmSwitchUserTypeDialog(title: Int) {
        AlertDialog.Builder(context)
                .setMessage(title)
                .setPositiveButton(R.string.go_to_switch_profile) { _, _ ->
                    val tempSwitch = meetPeopleDater?.isChecked == true
                    // Confirming undoes the flip-back from the click handler. For example, a
                    // checked dater switch is clicked, flipped back to checked, and "yes" turns it
                    // off and calls switchUserType(false).
                    meetPeopleDater?.isChecked = !tempSwitch
                    switchUserType(!tempSwitch)
                }
                .setNegativeButton(R.string.cancel_switch_profile) { dialog, _ ->
                    val tmpCheckedState = meetPeopleDater?.isChecked == true
                    // Assigns the current state again, so cancelling leaves the switch as it was.
                    meetPeopleDater?.isChecked = tmpCheckedState
                    dialog.cancel()
                }
                .show()
    }

    fun deleteAccount() {
        val accountId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_ID.value, "")
        ApiClient.deleteAccount(accountId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           Toast.makeText(activity, "Account deleted successfully", Toast.LENGTH_LONG).show()

                           // Clears every global preference, then restores only the onboarding
                           // flag as true.
                           GlobalSharedPreferences.run { clear()
                               put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, true)
                               commit()
                               apply()
                           }

                           activity!!.run {
                               val intent = Intent(baseContext, MainLoginActivity::class.java)
                               // CLEAR_TASK with NEW_TASK starts the login screen in a fresh task,
                               // removing the activities that were already open. activity!! throws
                               // if the fragment is detached by then.
                               intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                               this@EditProfileBaseFragment.startActivity(intent)
                           }
                       }, {
                           Toast.makeText(activity, getString(R.string.deletion_error), Toast.LENGTH_LONG).show()

                       })
    }

    fun createPreferenceScreen(isDater: Boolean, notificationsEnabled: Boolean): PreferenceScreen {
        val themeWrapper: ContextThemeWrapper
        val typedValue = TypedValue()
        // Resolves the activity's preferenceTheme attribute so that rows created in code get the
        // same styling as inflated ones. If the attribute is missing, resourceId stays 0.
        activity?.theme?.resolveAttribute(R.attr.preferenceTheme, typedValue, true)
        val theme= typedValue.resourceId
        themeWrapper = ContextThemeWrapper(activity, theme)
        val screen = preferenceManager.createPreferenceScreen(themeWrapper)
        screen.isIconSpaceReserved=false
        return screen
    }

    fun saveProfileSettingsToCache() {
        // Besides caching, this call builds the screen, so user must already be set. Each call
        // appends new categories, so it is reached once per load: either from the fetch success or
        // from the cache fallback.
        val settings = Serializer.toJson(settingsModel)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.SETTINGS.value, settings).apply()
        settingsListener?.daterSettingsLoaded()
        // A dater gets the dater section and a wingman the wingman switch. The other three
        // sections are the same for both.
        if (section == "root") {
            if (isDater) {
                addBasicPreferences()
                addDaterPreferences()
                addNotificationPreferences()
                addMenuPreferences()
            } else {
                addBasicPreferences()
                addWingmanPreferences()
                addNotificationPreferences()
                addMenuPreferences()
            }
        } else {
            setupPersonalInfoPreferences()
        }
    }

    fun loadSettingsFromCache() {
        if (settingsModel == null) {
            // Runs only when no model was fetched, and it rebuilds the screen through
            // saveProfileSettingsToCache.
            val settingsStr = GlobalSharedPreferences.getString(GlobalPersistenceKeys.SETTINGS.value, "")
            settingsModel = Serializer.fromJson(settingsStr, SettingsModel::class.java)
            saveProfileSettingsToCache()
        }
    }

    fun loadUserProfileFromCache() {
        // Runs only if the fetch did not set user. Re-saving also tells the listener that the
        // profile is loaded.
        if (user == null) {
            val userProfileStr = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_PROFILE.value, "")
            user = Serializer.fromJson(userProfileStr, UserProfileResponseModel::class.java)
            saveUserProfileLocally()
        }
    }

    fun saveUserProfileLocally() {
        val userProfile = Serializer.toJson(user)
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_PROFILE.value, userProfile).apply()
        settingsListener?.userProfileLoaded()
    }

    fun turnOffSaveProfileSettings() {
        // Clears one of the two flags that gate the onPause refetch.
        saveProfileSettings = false
    }

    fun createHelpIntent(helpSection: HelpSection): Intent {
        // The section is passed by enum name, for example HelpSection.FAQS as "FAQS". SINGLE_TOP
        // reuses a HelpActivity already at the top instead of stacking another.
        return Intent(activity!!, HelpActivity::class.java).apply {
            putExtra(Constants.HELP_SECTION_EXTRA_NAME, helpSection.name)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    fun updateDaterStatusLocally(status: Boolean) {
        // Writes synchronously, then re-reads the stored value so that isDater matches what was
        // saved.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_USER_DATER.value, status).commit()
        GlobalSharedPreferences.apply()
        isDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
    }

    fun updateDaterStatusOnServer(status: Boolean, onComplete: (message: String?, success: Boolean) -> Unit) {
        val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        // Sends {"status": status} for the stored profile id. Both outcomes reach onComplete on
        // the main thread, and on failure the message is the error's message, which can be null.
        ApiClient.updateDaterStatus(accountProfileId, hashMapOf("status" to status))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           onComplete(null, true)
                       }) { error ->
                           onComplete(error.message, false)
                       }
    }

    /**
     * Dater path: validate, then save. When switching to dater, the switching flag is cleared and
     * the server status is set before the local status is written and the app restarts. A normal
     * dater save ends with a toast and going back, a failed one with an error toast. A dater whose
     * preferences were already saved or failed saves nothing more.
     */
    fun saveProfile() {
        // When a dater's save has already finished or failed, neither branch runs.
        if (isDater && !preferencesSaved && !preferencesSaveError) {
            settingsModel?.let {
                // Validation and saving happen only when settingsModel is loaded; otherwise this
                // path does nothing.
                val message = validateFields()
                if (message.isEmpty()) {
                    savePreferencesToServer { _, success ->
                        if (success && isSwitchingToDater) {
                            // The switching flag is cleared before the server status call,
                            // whatever that call's outcome. Only a successful status update writes
                            // the local status and restarts the app.
                            GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_SWITCHING_TO_DATER.value, false).commit()
                            GlobalSharedPreferences.apply()
                            updateDaterStatusOnServer(true) { _, statusUpdated ->
                                if (statusUpdated) {
                                    updateDaterStatusLocally(true)
                                    restartApp()
                                }
                            }
                        } else if (success) {
                            Toast.makeText(context, getString(R.string.profile_updated), Toast.LENGTH_LONG).show()
                            goBack()
                        } else {
                            Toast.makeText(context, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        } else if (!isDater) {
            // The wingman path ignores preferencesSaved and preferencesSaveError. If
            // saveWingmanInfo fails, nothing more happens and no message is shown.
            val message = validateFields()
            if (message.isEmpty()) {
                saveWingmanInfo { _, success ->
                    if (success) updateDaterStatusOnServer(false) { _, statusUpdated ->
                        if (statusUpdated) {
                            updateDaterStatusLocally(false)
                            restartApp()
                        }
                    }
                }
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun savePersonalInfoSettings() {
        // Uses the same gates as saveProfile. On success it only writes the local dater status,
        // with no restart.
        if (!preferencesSaved && !preferencesSaveError) {
            settingsModel?.let {
                savePreferencesToServer { _, success ->
                    if(success) {
                        // Only the local status changes here; the server dater status is left as
                        // it is.
                        updateDaterStatusLocally(true)
                    }
                }
            }
        }
    }

    fun switchUserType(newValue: Boolean) {
        // Switching to dater sets the flag both in memory and in storage, so validatePersonalInfo,
        // which re-reads storage, sees it.
        if (newValue) {
            isSwitchingToDater = true
            GlobalSharedPreferences.put(GlobalPersistenceKeys.IS_SWITCHING_TO_DATER.value, true).apply()
            // With no dater status at all, this block is skipped and the local-only path below
            // runs.
            if (user?.userProfile?.daterStatus != null) {
                // An existing dater status that is not disabled only needs to be re-enabled on the server
                val hasDaterProfile = user?.userProfile?.daterStatus?.status != false
                if (hasDaterProfile) {
                    // The listener hears "saving" before the call and "saved" after it, on either
                    // outcome, so whatever it shows during the save can end.
                    settingsListener?.onSavingSettings()
                    updateDaterStatusOnServer(true) { _, success ->
                        if (success) {
                            settingsListener?.onSettingsSaved()
                            updateDaterStatusLocally(true)
                            restartApp()
                        } else {
                            settingsListener?.onSettingsSaved()
                            Toast.makeText(context, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }
            }

            // With no dater status, or a status of false, only the local status changes and the
            // dater rows are added. The user then fills them in, and saveProfile's switching
            // branch sets the server status.
            updateDaterStatusLocally(true)
            addDaterPreferences()
            return
        }

        // Switching to wingman: update local state and strip the dater preferences first. When a
        // dater status exists and is not false, it is turned off on the server, then the app restarts.
        isSwitchingToDater = false
        updateDaterStatusLocally(false)
        removeDaterPreferences()

        if (user?.userProfile?.daterStatus != null) {
            // A status object whose status is null counts as not false, so it is turned off on the
            // server too.
            if (user?.userProfile?.daterStatus?.status != false) {
                updateDaterStatusOnServer(false) { _, success ->
                    if (success) restartApp() else Toast.makeText(context, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun removeDaterPreferences() {
        val category = preferenceScreen

        if (daterSettingsCategory != null) {
            // Removes ten dater rows by key. The "isDater" switch is not in the list, so it stays
            // on screen; keys that are not present are skipped.
            val preferencesKeys = arrayOf("daterSettings", "aboutYou", "zipcode", "location", "matchAge",
                                          "matchEthnicity", "matchReligion", "myTraits", "myActivitiesAndInterests", "matchGender")

            preferencesKeys.forEach { key ->
                daterSettingsCategory?.findPreference<Preference>(key)?.let {
                    daterSettingsCategory?.removePreference(it)
                }
            }
        } else {
            // With no category yet, this creates and attaches an empty one with a fixed title, so
            // callers such as addWingmanPreferences always have a group to add to.
            daterSettingsCategory = PreferenceCategory(category.context)
            daterSettingsCategory!!.title = "DATER SETTINGS"
            category.addPreference(daterSettingsCategory)
        }
    }
}
