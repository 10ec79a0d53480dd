// Stand-in for the MultiStateView library (not served here): shows only the child tagged for the current state.
// State views are direct children tagged android:tag="content" | "loading" | "empty" | "error" (untagged = content).
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private int viewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        super(context);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyState();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(stateOf(child) == viewState ? VISIBLE : GONE);
    }

    /** The view shown for the given state, or null when the layout has none. */
    public View getView(int state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (stateOf(child) == state) return child;
        }
        return null;
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int state) {
        if (state == viewState) return;
        viewState = state;
        applyState();
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(stateOf(child) == viewState ? VISIBLE : GONE);
        }
    }

    private static int stateOf(View child) {
        Object tag = child.getTag();
        if ("loading".equals(tag)) return VIEW_STATE_LOADING;
        if ("empty".equals(tag)) return VIEW_STATE_EMPTY;
        if ("error".equals(tag)) return VIEW_STATE_ERROR;
        return VIEW_STATE_CONTENT;
    }
}
