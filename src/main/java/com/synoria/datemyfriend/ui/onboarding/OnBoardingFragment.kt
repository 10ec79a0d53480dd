/*
 * Shows one onboarding page and, on completion, records that onboarding is done and opens the home
 * screen. The adapter sets each fragment's step index, and onCreateView maps it to one of five
 * layouts. Next and Back just forward to the stepper callbacks, and verifyStep never blocks a
 * step. Completing the last step stores a flag in global shared preferences and then starts
 * HomeActivity in a fresh task.
 */
package com.synoria.datemyfriend.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.UiThread
import androidx.fragment.app.Fragment
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

/**
 * Implementing BlockingStep means the stepper waits for these click handlers to call their
 * callbacks before it moves to another step.
 */
class OnBoardingFragment : Fragment(), BlockingStep {

    /**
     * Set by OnBoardingStepAdapter.createStep before the view is created. It is kept in the
     * arguments, so a system-recreated fragment keeps its step.
     */
    var step: Int
        get() = arguments?.getInt("step") ?: 0
        set(value) { arguments = Bundle().apply { putInt("step", value) } }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Indices 0 to 3 each get their own layout, and any other value, including 4 as the
        // adapter's last position, falls to onboarding_step4. Missing arguments read as step 0.
        return when (step) {
            0 -> {
                inflater.inflate(R.layout.onboarding_step0, container, false)
            }
            1 -> {
                inflater.inflate(R.layout.onboarding_step1, container, false)
            }
            2 -> {
                inflater.inflate(R.layout.onboarding_step2, container, false)
            }
            3 -> {
                inflater.inflate(R.layout.onboarding_step3, container, false)
            }
            else -> {
                inflater.inflate(R.layout.onboarding_step4, container, false)
            }
        }
    }

    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        callback.goToNextStep()
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        callback.goToPrevStep()
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        callback.complete()
        // Stores the flag under the ShowcaseKeys.HAS_BEEN_ONBOARDING key to record that onboarding
        // finished.
        GlobalSharedPreferences.put(ShowcaseKeys.HAS_BEEN_ONBOARDING.value, true)
        // The fragment must be attached here, or activity!! throws.
        val intent = Intent(activity!!.baseContext, HomeActivity::class.java)
        // set the new task and clear flags
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Because CLEAR_TASK is set, the existing task, including the onboarding activity, is
        // cleared first, so Back from HomeActivity does not return to onboarding.
        startActivity(intent)
    }

    override fun verifyStep(): VerificationError? {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }
}
