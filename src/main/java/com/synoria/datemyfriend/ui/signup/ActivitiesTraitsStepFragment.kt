/*
 * A stepper step that shows either the activity-and-interest tags or the trait tags and lets the
 * user toggle them. The tags come from the SettingsModel in the host activity's intent extra
 * "settings". The positions of the selected tags live in selectedTags. onSelected rebuilds that
 * list from each setting's selected flag, and verifyStep and onBackClicked write it back to those
 * flags, so choices survive moving between steps. Moving forward needs at least five tags, and
 * completion waits two seconds before it finishes.
 */
package com.synoria.datemyfriend.ui.signup

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.fragment.app.Fragment
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.ui.signup.ActivitiesTraitsStepFragment.TagsType.ACTIVITIES
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

class ActivitiesTraitsStepFragment : Fragment(), BlockingStep {
    /**
     * Picks which list this step works on; type defaults to ACTIVITIES, and any other value shows
     * the traits.
     */
    enum class TagsType {
        ACTIVITIES,
        TRAITS
    }

    var settingsModel: SettingsModel? = null
    var type: TagsType = ACTIVITIES
    var interestLabels = listOf<String>()
    var traitLabels = listOf<String>()
    /**
     * Holds positions, not labels, so position n refers to interests[n] or traits[n], in the order
     * the labels were mapped.
     */
    var selectedTags = mutableListOf<Int>()

    fun buildTags() {
        settingsModel = activity?.intent?.getParcelableExtra("settings")
        // If the extra is missing, nothing is built and settingsModel stays null, and onSelected
        // calls this again.
        settingsModel ?: return

        val interestTags = settingsModel!!.daterSettings.interests
        // Labels are mapped one-to-one and in order, so a tag's position is also the index of its
        // setting.
        interestLabels = interestTags.map { it.settingValue }
        val traitTags = settingsModel!!.daterSettings.traits
        traitLabels = traitTags.map { it.settingValue }

        if (type == ACTIVITIES) {
            requireView().findViewById<TextView>(R.id.title).text = "Activities & Interests"
            requireView().findViewById<TagContainerLayout>(R.id.tagContainer).tags = interestLabels
        } else {
            requireView().findViewById<TextView>(R.id.title).text = "Traits"
            requireView().findViewById<TagContainerLayout>(R.id.tagContainer).tags = traitLabels
        }
        requireView().findViewById<TagContainerLayout>(R.id.tagContainer).setOnTagClickListener(object: TagView.OnTagClickListener {
            override fun onTagClick(position: Int, text: String) {
                val tagView = requireView().findViewById<TagContainerLayout>(R.id.tagContainer).getTagView(position)
                // isHovered doubles as the selection flag of a tag view. A selected tag is drawn
                // with the selected background at full opacity, and an unselected one at 0.4
                // alpha.
                if (tagView.isHovered) { // is selected tag?
                    tagView.background = resources.getDrawable(R.drawable.gender_button_unselected, null)
                    tagView.tagTextColor = Color.WHITE
                    tagView.alpha = 0.4f
                    // On a MutableList<Int>, remove takes the element, so the value equal to
                    // position is removed wherever it sits in the list.
                    selectedTags.remove(position)
                } else {
                    tagView.background = resources.getDrawable(R.drawable.gender_button_selected, null)
                    tagView.tagTextColor = Color.WHITE
                    tagView.alpha = 1f
                    selectedTags.add(position)
                }
                // The flag is flipped last so the check above sees the state from before this
                // click.
                tagView.isHovered = !tagView.isHovered
            }
            override fun onTagLongClick(position: Int, text: String) {
            }

            override fun onSelectedTagDrag(position: Int, text: String?) {
            }

            override fun onTagCrossClick(position: Int) {

            }
        })
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Writes the current selection into the setting flags without the five-tag check, so going
        // back keeps even a partial choice. For example, selectedTags [0, 2] over four interests
        // sets their flags to true, false, true, false.
        if (type == ACTIVITIES) {
            interestLabels.indices.forEach {
                settingsModel!!.daterSettings.interests[it].selected = selectedTags.contains(it)
            }
        } else {
            traitLabels.indices.forEach {
                settingsModel!!.daterSettings.traits[it].selected = selectedTags.contains(it)
            }
        }

        callback.goToPrevStep()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Handler() binds to the current thread's looper, here the UI thread, and runs the
        // completion after 2000 ms.
        Handler().postDelayed({ invokeComplete(callback) }, 2000L)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activities_traits_fragment, container, false)
    }

    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        // With fewer than five tags the callback is not called, so the stepper stays on this step.
        if (selectedTags.size < 5) return
        callback.goToNextStep()
    }

    override fun onSelected() {
        // Retries the build when the intent extra was not found when the view was created.
        if (settingsModel == null) {
            buildTags()
        }

        // Clears the list and then restores it from the model, so choices stored earlier are shown
        // again. For example, interests flagged selected at indices 1 and 4 mark those two tags
        // and leave selectedTags as [1, 4].
        selectedTags.clear()
        val indices = if (type == ACTIVITIES) {
            settingsModel!!.daterSettings.interests.filter { it.selected == true }.map { settingsModel!!.daterSettings.interests.indexOf(it) }
        } else {
            settingsModel!!.daterSettings.traits.filter { it.selected == true }.map { settingsModel!!.daterSettings.traits.indexOf(it) }
        }
        indices.forEach {
            val tagView = requireView().findViewById<TagContainerLayout>(R.id.tagContainer).getTagView(it)
            tagView.isHovered = true
            tagView.background = resources.getDrawable(R.drawable.gender_button_selected, null)
            tagView.tagTextColor = Color.WHITE
            tagView.alpha = 1f
            selectedTags.add(it)
        }
    }

    private fun invokeComplete(callback: StepperLayout.OnCompleteClickedCallback) {
        callback.complete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buildTags()
    }

    override fun onError(error: VerificationError) {
    }

    override fun verifyStep(): VerificationError? {
        // Same five-tag minimum as onNextClicked, but here a toast tells the user and an error is
        // returned.
        if (selectedTags.size < 5) {
            Toast.makeText(context, "Please, select a minimum of 5 categories", Toast.LENGTH_SHORT).show()
            return VerificationError("Invalid Fields")
        }
        // Writes the selection into the model only after the minimum is met, the same way
        // onBackClicked does.
        if (type == ACTIVITIES) {
            interestLabels.indices.forEach {
                settingsModel!!.daterSettings.interests[it].selected = selectedTags.contains(it)
            }
        } else {
            traitLabels.indices.forEach {
                settingsModel!!.daterSettings.traits[it].selected = selectedTags.contains(it)
            }
        }
        return null
    }
}
