// Stand-in for the material-stepper library (not served here): supplies the steps of a StepperLayout.
package com.stepstone.stepper.adapter;

import com.stepstone.stepper.Step;

public interface StepAdapter {
    Step createStep(int position);

    int getCount();
}
