/*
 * Hosts the onboarding flow. It inflates the onboarding layout and gives its StepperLayout an
 * OnBoardingStepAdapter, which builds one OnBoardingFragment per step.
 */
package com.synoria.datemyfriend.ui.onboarding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.synoria.datemyfriend.R
import com.stepstone.stepper.StepperLayout

class OnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Set content with the xml layout
        setContentView(R.layout.onboarding_activity)
        //Accessing to the stepper layout
        val stepperLayout = findViewById<StepperLayout>(R.id.stepperLayout)
        // The adapter gets the support fragment manager, so this activity manages the step
        // fragments.
        stepperLayout.adapter = OnBoardingStepAdapter(supportFragmentManager, baseContext)
    }
}
