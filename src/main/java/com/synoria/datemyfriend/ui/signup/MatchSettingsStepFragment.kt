/*
 * Runs one blocking step of a stepper in which the user picks the genders, age range, ethnicities
 * and religions they want to be matched with. buildPickers reads a SettingsModel from the host
 * activity's intent, and every button, slider and dialog writes its choice straight into that
 * model. onSelected shows the model's saved gender and age values again each time the step
 * appears, and verifyStep blocks completion until a gender and both text fields are filled.
 * onCompleteClicked then sends the model with the stored profile id, and on success clears the
 * pending-settings flag and opens CongratulationsActivity.
 */
package com.synoria.datemyfriend.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SavedSettingsResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.signup.saveDaterSettings
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import io.apptik.widget.MultiSlider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.match_settings_fragment.*

class MatchSettingsStepFragment : Fragment(), BlockingStep {

    // Holds the save subscription; onDestroyView clears it, so a reply that arrives after the view
    // is gone is disposed instead of reaching onSaveSuccess or onSaveError, which both touch
    // progressBar.
    private val disposables = CompositeDisposable()
    // Read from the intent by buildPickers, edited in place by every picker and sent unchanged by
    // onCompleteClicked; it stays null when the intent has no "settings" extra.
    private var settings: SettingsModel? = null
    // Labels for the ethnicity dialog, taken from daterSettings; their positions are reused as
    // indices into matchSettings.ethnicity.
    private var ethnicityOptions = listOf<String>()
    private var religionOptions = listOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.match_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the layout exists, because buildPickers reaches the views through the
        // synthetic references.
        buildPickers()
    }

    override fun onDestroyView() {
        // Disposes an unfinished save before the views it would update are torn down.
        disposables.clear()
        super.onDestroyView()
    }

    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        //skip
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Going back sends nothing; edits already written into settings stay in memory.
        callback.goToPrevStep()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Stays visible until onSaveSuccess or onSaveError hides it.
        progressBar.show()
        val profileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        // The request runs on the io scheduler and answers on the main thread, since both handlers
        // change views; settings must be non-null here or the !! throws.
        disposables.add(ApiClient.saveDaterSettings(profileId, settings!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { onSaveSuccess(callback, it) },
                        { onSaveError(it) }
                ))
    }

    // Called by the stepper when this step is shown; it retries reading the intent if that has not
    // happened yet, then restores the gender buttons and age slider from the model.
    override fun onSelected() {
        if (settings == null) {
            buildPickers()
        }

        //Check if there are saved settings
        var maleSelectedAt0 = false
        var maleSelectedAt1 = false
        var femaleSelectedAt0 = false
        var femaleSelectedAt1 = false
        // The gender list needs at least two entries; both positions are checked for each name, so
        // MALE and FEMALE may come in either order, e.g. [FEMALE selected, MALE unselected] sets
        // only femaleSelectedAt0.
        val genderSettings = settings!!.matchSettings.gender!!
        if (genderSettings[0].name == "MALE" && genderSettings[0].selected == true) {
            maleSelectedAt0 = true
        }
        if (genderSettings[1].name == "MALE" && genderSettings[1].selected == true) {
            maleSelectedAt1 = true
        }
        if (genderSettings[0].name == "FEMALE" && genderSettings[0].selected == true) {
            femaleSelectedAt0 = true
        }
        if (genderSettings[1].name == "FEMALE" && genderSettings[1].selected == true) {
            femaleSelectedAt1 = true
        }
        // Uses the same styling as the selecting branch of onMaleButtonClicked, so a later tap on
        // the button toggles it off.
        if (maleSelectedAt0 || maleSelectedAt1) {
            maleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            maleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_x, 0, 0, 0)
            maleButton.setTextColor(android.graphics.Color.WHITE)
            maleButton.isActivated = true
        }
        if (femaleSelectedAt0 || femaleSelectedAt1) {
            femaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_x, 0, 0, 0)
            femaleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            femaleButton.setTextColor(android.graphics.Color.WHITE)
            femaleButton.isActivated = true
        }
        // Slider bounds come from each range's settingValue and thumb positions from its value,
        // e.g. settingValues "18" and "60" with values "25" and "35" give a range of 18 to 60 and
        // the text "Between 25 and 35 years old"; each string must parse as an Int.
        age_slider.min = settings!!.matchSettings.age!!.minRange.settingValue.toInt()
        age_slider.max = settings!!.matchSettings.age!!.maxRange.settingValue.toInt()
        age_slider.getThumb(0).value = settings!!.matchSettings.age!!.minRange.value!!.toInt()
        age_slider.getThumb(1).value = settings!!.matchSettings.age!!.maxRange.value!!.toInt()
        ageRangeTextView.text = "Between ${age_slider.getThumb(0).value} and ${age_slider.getThumb(1).value} years old"
    }

    // Returning null lets the stepper go on; a non-null error blocks the step and is passed to
    // onError.
    override fun verifyStep(): VerificationError? {
        return if (fieldsValidation()) {
            // Clears messages left over from an earlier failed attempt.
            input_layout_ethnicity.error = null
            input_layout_religion.error = null
            null
        } else {
            // Each check repeats one branch of fieldsValidation, so every missing field is flagged
            // at once rather than only the first one.
            if (!maleButton.isActivated && !femaleButton.isActivated) {
                Toast.makeText(activity, "You must select your gender", Toast.LENGTH_SHORT).show()
            }
            if (ethnicityEditText.text.toString().isEmpty()) {
                input_layout_ethnicity.error = "You must select your ethnicity"
            } else {
                input_layout_ethnicity.error = null
            }
            if (religionEditText.text.toString().isEmpty()) {
                input_layout_religion.error = "You must select your religion"
            } else {
                input_layout_religion.error = null
            }
            VerificationError("Invalid Fields")
        }
    }

    override fun onError(error: VerificationError) {
        //error handled in verifyStep
    }

    private fun onSaveSuccess(callback: StepperLayout.OnCompleteClickedCallback, savedSettingsResponse: SavedSettingsResponseModel) {
        progressBar.hide()
        // Clears the pending-settings flag; apply writes the preferences in the background.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.HAS_PENDING_SETTINGS.value, false)
        GlobalSharedPreferences.apply()
        // Tells the stepper the flow is finished before moving on to the next screen.
        callback.complete()
        startActivity(Intent(context, CongratulationsActivity::class.java))
    }

    private fun onSaveError(e: Throwable) {
        progressBar.hide()
        // The progress bar is hidden first so the user can press complete again; ApiErrorModel
        // turns the throwable into the text shown.
        Toast.makeText(activity, ApiErrorModel(e).message, Toast.LENGTH_SHORT).show()
    }

    // Public and called again from onSelected while settings is null; each call re-reads the
    // intent and builds new listeners and dialogs.
    fun buildPickers() {
        settings = activity?.intent?.getParcelableExtra("settings")
        // Without the extra, no listener is set: the buttons, slider and fields stay inert.
        if (settings == null) return
        ethnicityOptions = settings!!.daterSettings.ethnicity.map { it.settingValue }
        religionOptions = settings!!.daterSettings.religion.map { it.settingValue }
        maleButton.setOnClickListener { onMaleButtonClicked(it) }
        femaleButton.setOnClickListener { onFemaleButtonClicked(it) }
        age_slider.min = settings!!.matchSettings.age!!.minRange.settingValue.toInt()
        age_slider.max = settings!!.matchSettings.age!!.maxRange.settingValue.toInt()
        age_slider.getThumb(0).value = settings!!.matchSettings.age!!.minRange.value!!.toInt()
        age_slider.getThumb(1).value = settings!!.matchSettings.age!!.maxRange.value!!.toInt()
        ageRangeTextView.text = "Between ${age_slider.getThumb(0).value} and ${age_slider.getThumb(1).value} years old"
        // Whichever thumb moved, both thumbs are written back as strings, so the model always
        // matches the slider.
        age_slider.setOnThumbValueChangeListener(object : MultiSlider.SimpleChangeListener() {
            override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {
                settings!!.matchSettings.age!!.minRange.value = age_slider.getThumb(0).value.toString()
                settings!!.matchSettings.age!!.maxRange.value = age_slider.getThumb(1).value.toString()
                ageRangeTextView.text = "Between ${age_slider.getThumb(0).value} and ${age_slider.getThumb(1).value} years old"
            }
        })
        val ethnicityDialog = MaterialDialog.Builder(context!!)
                .title("Ethnicity")
                .items(ethnicityOptions)
                .negativeText("Cancel")
                .positiveText("Ok")
                .neutralText("Select All")
                .onNeutral { dialog, _ ->
                    if (dialog.getActionButton(DialogAction.NEUTRAL).text == "Select All") {
                        // The neutral label, set by the click listener below before the dialog
                        // opens, decides whether this button selects or clears every item; it also
                        // fills the field directly.
                        ethnicityEditText.setText("All")
                        dialog.selectAllIndices()
                    } else {
                        ethnicityEditText.setText("")
                        dialog.clearSelectedIndices()
                    }
                }
                .widgetColorRes(R.color.colorPrimary)
                .itemsCallbackMultiChoice(null) { dialog, which, _ ->
                    if (which.size == ethnicityOptions.size) {
                        // With three options, which = [0, 2] gives the first and third labels
                        // joined by ", ", and [0, 1, 2] gives "All".
                        ethnicityEditText.setText("All")
                    } else {
                        ethnicityEditText.setText(which.joinToString(", ") { v -> dialog.items!![v] })
                    }
                    // Writes each choice back by position, so matchSettings.ethnicity must be at
                    // least as long as ethnicityOptions and in the same order; returning true
                    // accepts the selection.
                    for (i in 0 until ethnicityOptions.size) {
                        settings!!.matchSettings.ethnicity!![i].apply {
                            this.selected = which.contains(i)
                        }
                    }
                    true
                }
                .build()
        // Built exactly like the ethnicity dialog, but over religionOptions and
        // matchSettings.religion.
        val religionDialog = MaterialDialog.Builder(context!!)
                .title("Religion")
                .items(religionOptions)
                .negativeText("Cancel")
                .positiveText("Ok")
                .neutralText("Select All")
                .onNeutral { dialog, _ ->
                    if (dialog.getActionButton(DialogAction.NEUTRAL).text == "Select All") {
                        religionEditText.setText("All")
                        dialog.selectAllIndices()
                    } else {
                        religionEditText.setText("")
                        dialog.clearSelectedIndices()
                    }
                }
                .widgetColorRes(R.color.colorPrimary)
                .itemsCallbackMultiChoice(null) { dialog, which, _ ->
                    // dialog, which indices (ex- [0, 2, 3]), items
                    if (which.size == religionOptions.size) {
                        religionEditText.setText("All")
                    } else {
                        religionEditText.setText(which.joinToString(", ") { v -> dialog.items!![v] })
                    }
                    for (i in 0 until religionOptions.size) {
                        settings!!.matchSettings.religion!![i].apply {
                            this.selected = which.contains(i)
                        }
                    }
                    true
                }
                .build()
        // fold ANDs every selected flag, so any unselected or null entry gives false and the
        // button offers "Select All"; with no options the initial true is kept and it offers
        // "Unselect All".
        ethnicityEditText.setOnClickListener { v ->
            val allSelected = (0 until ethnicityOptions.size).fold(true) { acc, i ->
                acc && settings!!.matchSettings.ethnicity!![i].selected == true
            }
            if (allSelected) {
                ethnicityDialog.setActionButton(DialogAction.NEUTRAL, "Unselect All")
            } else {
                ethnicityDialog.setActionButton(DialogAction.NEUTRAL, "Select All")
            }
            ethnicityDialog.show()
        }
        religionEditText.setOnClickListener { v ->
            val allSelected = (0 until religionOptions.size).fold(true) { acc, i ->
                acc && settings!!.matchSettings.religion!![i].selected == true
            }
            if (allSelected) {
                religionDialog.setActionButton(DialogAction.NEUTRAL, "Unselect All")
            } else {
                religionDialog.setActionButton(DialogAction.NEUTRAL, "Select All")
            }
            religionDialog.show()
        }
    }

    // Toggles the male preference by restyling the button and flipping selected on the MALE entry;
    // when entry 0 is not MALE, entry 1 is changed without its name being checked.
    private fun onMaleButtonClicked(v: View) {
        if (maleButton.isActivated) {
            maleButton.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
            maleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_x_alpha, 0, 0, 0)
            // Needs an attached activity for the colour lookup, or the !! throws.
            maleButton.setTextColor(ContextCompat.getColor(activity!!.baseContext, R.color.whiteTransparent40))
            maleButton.isActivated = false
            if (settings!!.matchSettings.gender!![0].name == "MALE") {
                settings!!.matchSettings.gender!![0].selected = false
            } else {
                settings!!.matchSettings.gender!![1].selected = false
            }
        } else {
            maleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            maleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_x, 0, 0, 0)
            maleButton.setTextColor(android.graphics.Color.WHITE)
            maleButton.isActivated = true
            if (settings!!.matchSettings.gender!![0].name == "MALE") {
                settings!!.matchSettings.gender!![0].selected = true
            } else {
                settings!!.matchSettings.gender!![1].selected = true
            }
        }
    }

    // Same toggle as onMaleButtonClicked, for the FEMALE entry and the female button.
    private fun onFemaleButtonClicked(v: View) {
        if (femaleButton.isActivated) {
            femaleButton.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
            femaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_x_alpha, 0, 0, 0)
            femaleButton.setTextColor(ContextCompat.getColor(activity!!.baseContext, R.color.whiteTransparent40))
            femaleButton.isActivated = false
            if (settings!!.matchSettings.gender!![0].name == "FEMALE") {
                settings!!.matchSettings.gender!![0].selected = false
            } else {
                settings!!.matchSettings.gender!![1].selected = false
            }
        } else {
            femaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_x, 0, 0, 0)
            femaleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            femaleButton.setTextColor(android.graphics.Color.WHITE)
            femaleButton.isActivated = true
            if (settings!!.matchSettings.gender!![0].name == "FEMALE") {
                settings!!.matchSettings.gender!![0].selected = true
            } else {
                settings!!.matchSettings.gender!![1].selected = true
            }
        }
    }

    // True only when at least one gender button is active and both fields have text; the fields
    // only get text from the dialog callbacks, never from typing.
    fun fieldsValidation(): Boolean {
        return when {
            !maleButton.isActivated && !femaleButton.isActivated -> false
            ethnicityEditText.text.toString().isEmpty() -> false
            religionEditText.text.toString().isEmpty() -> false
            else -> true
        }
    }

}
