// Stand-in for the material-stepper library (not served here): a StepAdapter whose steps are Fragments.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

public abstract class AbstractFragmentStepAdapter implements StepAdapter {
    protected final FragmentManager mFragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.mFragmentManager = fm;
        this.context = context;
    }

    /** The manager the StepperLayout adds the step fragments to. */
    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }
}
