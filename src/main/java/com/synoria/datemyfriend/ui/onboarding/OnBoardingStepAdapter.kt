/*
 * Supplies the onboarding stepper with five OnBoardingFragment pages and tells each its position.
 */
package com.synoria.datemyfriend.ui.onboarding

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

class OnBoardingStepAdapter(fm: FragmentManager, context: Context) : AbstractFragmentStepAdapter(fm, context) {

    override fun createStep(position: Int): Step {
        val step = OnBoardingFragment()
        // The setter stores the position in the fragment's arguments.
        step.step = position
        return step
    }

    override fun getCount(): Int {
        // Positions 0 to 4 correspond to the onboarding_step0 to step4 layouts.
        return 5
    }
}
