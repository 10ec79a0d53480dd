// Stand-in for the material-stepper library (not served here): one page of a StepperLayout.
package com.stepstone.stepper;

public interface Step {
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}
