/*
 * Runs one signup wizard step that collects the dater's gender, ethnicity and religion.
 * buildPickers reads a SettingsModel from the host activity's "settings" intent extra and turns
 * its ethnicity and religion entries into option lists. It then wires two gender toggle buttons
 * and two single-choice dialogs that fill read-only style edit fields. onSelected restores the
 * gender buttons from the model's selected flags. verifyStep reads the buttons' isActivated state
 * and the edit texts, and either writes the choices back into that same model's selected flags or
 * shows errors and returns a VerificationError.
 */
package com.synoria.datemyfriend.ui.signup

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError
import kotlinx.android.synthetic.main.dater_settings_fragment.*

class DaterSettingsStepFragment : Fragment(), BlockingStep {

    // Stays null until the activity intent carries a "settings" extra; while null, buildPickers
    // wires no listeners or dialogs.
    var settingsModel: SettingsModel? = null
    // Holds the display strings in the same order as daterSettings.ethnicity, so a position found
    // here is used as an index into that list in verifyStep.
    var ethnicityOptions = listOf<String>()
    // Holds the display strings in the same order as daterSettings.religion, so positions line up
    // when verifyStep writes the selected flags.
    var religionOptions = listOf<String>()

    // Touches synthetic view references, so it must run after the layout is inflated. Each call
    // rebuilds both dialogs and replaces the click listeners rather than adding new ones.
    fun buildPickers() {

        settingsModel = this.activity?.intent?.getParcelableExtra("settings")

        settingsModel?.let { settings ->
            ethnicityOptions = settings.daterSettings.ethnicity.map { it.settingValue }

            religionOptions = settings.daterSettings.religion.map { it.settingValue }

            // Falls back to "User" when no first name is stored, so a stored "Ana" shows "Hi Ana"
            // and a missing one shows "Hi User".
            this.helloUser.text = "Hi ${GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FIRST_NAME.value, "User")}"

            // Styles male as selected and female as unselected. isActivated is the state that
            // fieldsValidation and verifyStep read, and these two listeners never leave both
            // buttons active.
            this.maleButton.setOnClickListener {
                this.maleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
                this.maleButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_male_x,
                    0,
                    0,
                    0
                )
                this.maleButton.setTextColor(Color.WHITE)
                this.maleButton.isActivated = true

                this.femaleButton.background =
                    resources.getDrawable(R.drawable.gender_button_unselected, null)
                this.femaleButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_female_x_alpha,
                    0,
                    0,
                    0
                )
                this.femaleButton.setTextColor(
                    ContextCompat.getColor(
                        requireActivity().baseContext,
                        R.color.whiteTransparent40
                    )
                )
                this.femaleButton.isActivated = false
            }

            // Mirrors the male listener, leaving only the female button activated.
            this.femaleButton.setOnClickListener {
                this.maleButton.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
                this.maleButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_male_x_alpha,
                    0,
                    0,
                    0
                )
                this.maleButton.setTextColor(
                    ContextCompat.getColor(
                        requireActivity().baseContext,
                        R.color.whiteTransparent40
                    )
                )
                this.maleButton.isActivated = false

                this.femaleButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_female_x,
                    0,
                    0,
                    0
                )
                this.femaleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
                this.femaleButton.setTextColor(Color.WHITE)
                this.femaleButton.isActivated = true
            }

            // Opens with no preselected item (-1). The picked text is copied into the edit field,
            // which is the only value that validation and verifyStep later read.
            val ethnicityDialog = MaterialDialog.Builder(requireContext())
                .title("Ethnicity")
                .items(ethnicityOptions)
                .negativeText("Cancel")
                .positiveText("Ok")
                .widgetColorRes(R.color.colorPrimary)
                .itemsCallbackSingleChoice(-1) { _, _, _, text ->

                    this.ethnicityEditText.setText(text)

                    // Returning true accepts the pick.
                    true
                }.build()

            val religionDialog = MaterialDialog.Builder(requireContext())
                .title("Religion")
                .items(religionOptions)
                .negativeText("Cancel")
                .positiveText("Ok")
                .widgetColorRes(R.color.colorPrimary)
                .itemsCallbackSingleChoice(-1) { _, _, _, text ->

                    this.religionEditText.setText(text)

                    true
                }.build()

            // The edit fields get their values only through these dialogs.
            this.ethnicityEditText.setOnClickListener { ethnicityDialog.show() }

            this.religionEditText.setOnClickListener { religionDialog.show() }
        }
    }

    // Returns true only when one gender button is active and both the ethnicity and religion texts
    // are non-empty.
    fun fieldsValidation(): Boolean {

        return if (!this.maleButton.isActivated && !this.femaleButton.isActivated) {
            false
        } else if (this.ethnicityEditText.text.toString().isEmpty()) {
            false
        } else this.religionEditText.text.toString().isNotEmpty()
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Ignores the stepper callback and hands the press to the activity's own back handling.
        this.activity?.onBackPressed()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Post the completion and execute it asynchronously after a delay
        Handler().postDelayed({
            callback.complete()
        }, 2000)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dater_settings_fragment, container, false)
    }

    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        // Advances without doing any further checks here.
        callback.goToNextStep()
    }

    override fun onSelected() {

        // Retries loading in case the model was not available when the view was created.
        if (settingsModel == null) buildPickers()

        //update UI when selected
        val hasGender = settingsModel?.daterSettings!!.gender != null
        // Only indexes 0 and 1 are checked by name, so the gender list is read as holding two
        // entries. For example, [FEMALE(false), MALE(true)] makes male1 true and all the other
        // flags false.
        val male0 =
            hasGender && settingsModel!!.daterSettings.gender[0].name == "MALE" && settingsModel!!.daterSettings.gender[0].selected == true
        val male1 =
            hasGender && settingsModel!!.daterSettings.gender[1].name == "MALE" && settingsModel!!.daterSettings.gender[1].selected == true
        val female0 =
            hasGender && settingsModel!!.daterSettings!!.gender[0].name == "FEMALE" && settingsModel!!.daterSettings.gender[0].selected == true
        val female1 =
            hasGender && settingsModel!!.daterSettings!!.gender[1].name == "FEMALE" && settingsModel!!.daterSettings.gender[1].selected == true

        // Male takes priority when both flags are set. When neither is set, the buttons keep
        // whatever styling they already had.
        if (male0 || male1) {
            this.maleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            this.maleButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_male_x,
                0,
                0,
                0
            )
            this.maleButton.setTextColor(Color.WHITE)
            this.maleButton.isActivated = true

            this.femaleButton.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
            this.femaleButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_female_x_alpha,
                0,
                0,
                0
            )
            this.femaleButton.setTextColor(
                ContextCompat.getColor(requireActivity().baseContext, R.color.whiteTransparent40)
            )
            this.femaleButton.isActivated = false

        } else if (female0 || female1) {

            this.maleButton.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
            this.maleButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_male_x_alpha,
                0,
                0,
                0
            )
            this.maleButton.setTextColor(
                ContextCompat.getColor(requireActivity().baseContext, R.color.whiteTransparent40)
            )
            this.maleButton.isActivated = false

            this.femaleButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_female_x,
                0,
                0,
                0
            )
            this.femaleButton.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            this.femaleButton.setTextColor(Color.WHITE)
            this.femaleButton.isActivated = true
        }
    }

    override fun verifyStep(): VerificationError? {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise

        if (fieldsValidation()) {
            // Each gender entry is found by name at index 0, falling back to index 1. Every entry
            // is cleared first, so only the chosen entry ends up true.
            settingsModel?.daterSettings?.gender?.forEach { it.selected = false }
            if (this.maleButton.isActivated) {
                if (settingsModel?.daterSettings?.gender?.get(0)?.name == "MALE") {
                    settingsModel?.daterSettings?.gender?.get(0)?.selected = true
                } else {
                    settingsModel?.daterSettings?.gender?.get(1)?.selected = true
                }
            } else {
                if (settingsModel?.daterSettings?.gender?.get(0)?.name == "FEMALE") {
                    settingsModel?.daterSettings?.gender?.get(0)?.selected = true
                } else {
                    settingsModel?.daterSettings?.gender?.get(1)?.selected = true
                }
            }

            //toggle the selection
            ethnicityOptions.indexOf(this.ethnicityEditText.text.toString())
                .let { index ->
                    for (i in 0..(ethnicityOptions.size - 1)) {
                        // Assumes the model list is at least as long as the option list, since
                        // both come from the same entries.
                        settingsModel?.daterSettings?.ethnicity?.get(i)?.selected = i == index
                    }
                }

            //toggle the selection
            religionOptions.indexOf(this.religionEditText.text.toString())
                .let { index ->
                    for (i in 0..(religionOptions.size - 1)) {
                        settingsModel?.daterSettings?.religion?.get(i)?.selected = i == index
                    }
                }

            // Clears any error text left over from an earlier failed attempt.
            this.input_layout_ethnicity.error = null
            this.input_layout_religion.error = null

            return null

        } else {

            // The gender error is shown as a toast, while the two text fields show theirs in their
            // input layouts.
            if (!this.maleButton.isActivated && !this.femaleButton.isActivated) {
                Toast.makeText(this.activity, "You must select your gender", Toast.LENGTH_SHORT)
                    .show()
            }

            // Each field is checked on its own, so every missing field is flagged in a single
            // attempt.
            if (this.ethnicityEditText.text.toString().isEmpty()) {
                this.input_layout_ethnicity.error = "You must select your ethnicity"
            } else {
                this.input_layout_ethnicity.error = null
            }

            if (this.religionEditText.text.toString().isEmpty()) {
                this.input_layout_religion.error = "You must select your religion"
            } else {
                this.input_layout_religion.error = null
            }

            // A non-null result keeps the wizard on this step. onError adds no further feedback.
            return VerificationError("Invalid Fields")
        }
    }

    override fun onError(error: VerificationError) {
        // Errors are already shown by verifyStep
    }

    // Builds the pickers here because the synthetic view references only resolve once the view
    // exists.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buildPickers()
    }
}
