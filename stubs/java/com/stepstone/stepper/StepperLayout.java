// Stand-in for the material-stepper library (not served here): shows one step fragment at a time with back / next (complete) buttons.
package com.stepstone.stepper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.adapter.StepAdapter;

public class StepperLayout extends LinearLayout {

    /** Given to BlockingStep.onNextClicked: goToNextStep() shows the next step. */
    public class OnNextClickedCallback {
        public void goToNextStep() {
            if (adapter != null && currentPosition < adapter.getCount() - 1) showStep(currentPosition + 1);
        }
    }

    /** Given to BlockingStep.onBackClicked: goToPrevStep() shows the previous step. */
    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (currentPosition > 0) showStep(currentPosition - 1);
        }
    }

    /** Given to BlockingStep.onCompleteClicked: complete() ends the stepper and finishes its activity. */
    public class OnCompleteClickedCallback {
        /**
         * Completing finishes the activity found from the context. The library instead calls the
         * StepperListener's onCompleted and leaves finishing to it.
         */
        public void complete() {
            Activity activity = findActivity(getContext());
            if (activity != null && !activity.isFinishing()) activity.finish();
        }
    }

    private final FrameLayout container;
    private final Button backButton;
    private final Button nextButton;
    private final TextView indicator;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private StepAdapter adapter;
    private FragmentManager fragmentManager;
    private int currentPosition = -1;
    private Fragment pendingSelection;
    private boolean callbacksRegistered;

    private final FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                    if (f == pendingSelection) {
                        pendingSelection = null;
                        ((Step) f).onSelected();
                    }
                }
            };

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Layout attributes are ignored here, and the bar is always a back button, a step count text
     * and a next button. The library reads its stepper type and button options from these
     * attributes.
     */
    public StepperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText("Back");
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        nextButton = new Button(context);
        nextButton.setText("Next");
        bar.addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(indicator, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        backButton.setOnClickListener(v -> onBackClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
    }

    public StepAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(StepAdapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(StepAdapter adapter, int currentStepPosition) {
        if (fragmentManager != null && fragments.size() > 0) {
            FragmentTransaction tx = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) tx.remove(fragments.valueAt(i));
            tx.commitNowAllowingStateLoss();
        }
        fragments.clear();
        this.adapter = adapter;
        currentPosition = -1;
        if (adapter instanceof AbstractFragmentStepAdapter) {
            fragmentManager = ((AbstractFragmentStepAdapter) adapter).getFragmentManager();
        } else {
            Activity activity = findActivity(getContext());
            fragmentManager = activity instanceof FragmentActivity
                    ? ((FragmentActivity) activity).getSupportFragmentManager() : null;
        }
        if (fragmentManager != null && !callbacksRegistered) {
            fragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);
            callbacksRegistered = true;
        }
        if (adapter != null && adapter.getCount() > 0) {
            showStep(Math.max(0, Math.min(currentStepPosition, adapter.getCount() - 1)));
        }
    }

    public int getCurrentStepPosition() {
        return currentPosition;
    }

    /**
     * Steps are kept as hidden or shown fragments in one frame, while the library pages them in a
     * ViewPager.
     */
    private void showStep(int position) {
        if (fragmentManager == null) return;
        FragmentTransaction tx = fragmentManager.beginTransaction();
        Fragment current = fragments.get(currentPosition);
        Fragment target = fragments.get(position);
        if (current != null && current != target) tx.hide(current);
        boolean created = target == null;
        if (created) {
            target = (Fragment) adapter.createStep(position);
            fragments.put(position, target);
            pendingSelection = target;
            tx.add(container.getId(), target, "step:" + container.getId() + ":" + position);
        } else {
            tx.show(target);
        }
        currentPosition = position;
        updateButtons();
        tx.commitNowAllowingStateLoss();
        // A new step is told once its view exists (lifecycleCallbacks); a cached one right away.
        if (!created) ((Step) target).onSelected();
    }

    private void updateButtons() {
        int count = adapter.getCount();
        backButton.setVisibility(currentPosition > 0 ? VISIBLE : INVISIBLE);
        // Button labels are fixed English text here; the library can take them from each step's
        // StepViewModel.
        nextButton.setText(currentPosition >= count - 1 ? "Complete" : "Next");
        indicator.setText((currentPosition + 1) + " / " + count);
    }

    private Step currentStep() {
        Fragment f = fragments.get(currentPosition);
        return f instanceof Step ? (Step) f : null;
    }

    private void onBackClicked() {
        Step step = currentStep();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(new OnBackClickedCallback());
        } else {
            // On the first step this does nothing, unlike the library, which reports
            // StepperListener.onReturn.
            new OnBackClickedCallback().goToPrevStep();
        }
    }

    private void onNextClicked() {
        Step step = currentStep();
        if (step == null) return;
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            return;
        }
        boolean last = currentPosition >= adapter.getCount() - 1;
        if (step instanceof BlockingStep) {
            if (last) ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
            else ((BlockingStep) step).onNextClicked(new OnNextClickedCallback());
        } else if (last) {
            new OnCompleteClickedCallback().complete();
        } else {
            new OnNextClickedCallback().goToNextStep();
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
