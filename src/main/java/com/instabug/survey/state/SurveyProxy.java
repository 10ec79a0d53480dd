/*
 * Static facade over two singletons. Display and callback settings go to SurveyState, while
 * duration, count, survey token and timestamp go to SurveyLimits. Each method fetches the current
 * instance on every call rather than caching it. Because of that, after SurveyState.reset the next
 * call works on a freshly created state with default values.
 */
package com.instabug.survey.state;

import com.instabug.survey.OnDismissCallback;
import com.instabug.survey.OnShowCallback;
import com.instabug.survey.SurveyListener;

import java.util.concurrent.TimeUnit;

public class SurveyProxy {

    /**
     * Setters write to the shared singleton, so every reader, whether through this proxy or
     * through SurveyState directly, sees the change.
     */
    public static void setEnabled(boolean enabled) {
        SurveyState.getInstance().setEnabled(enabled);
    }

    public static OnShowCallback getShowCallback() {
        return SurveyState.getInstance().getShowCallback();
    }

    public static OnDismissCallback getDismissCallback() {
        return SurveyState.getInstance().getDismissCallback();
    }

    /**
     * Returns a Boolean autoboxed from SurveyState's primitive, so the result is never null.
     */
    public static Boolean isForced() {
        return SurveyState.getInstance().isForced();
    }

    public static boolean isDismissable() {
        return SurveyState.getInstance().isDismissable();
    }

    public static SurveyListener getSurveyListener() {
        return SurveyState.getInstance().getSurveyListener();
    }

    /**
     * Duration and count are read from SurveyLimits; neither getter touches SurveyState.
     */
    public static long getDuration() {
        return SurveyLimits.getInstance().getDuration();
    }

    public static int getCount() {
        return SurveyLimits.getInstance().getCount();
    }

    /**
     * The survey token and timestamp are stored with the limits, not with the display state.
     */
    public static String getSurveyToken() {
        return SurveyLimits.getInstance().getSurveyToken();
    }

    public static long getTimestamp() {
        return SurveyLimits.getInstance().getTimestamp();
    }

    public static String getSurveyTitle() {
        return SurveyState.getInstance().getSurveyTitle();
    }

    public static boolean isEnabled() {
        return SurveyState.getInstance().isEnabled();
    }

    public static void setForced(boolean forced) {
        SurveyState.getInstance().setForced(forced);
    }

    public static void setDismissable(boolean dismissable) {
        SurveyState.getInstance().setDismissable(dismissable);
    }

    public static void setShowCallback(OnShowCallback showCallback) {
        SurveyState.getInstance().setShowCallback(showCallback);
    }

    public static void setDuration(long duration) {
        SurveyLimits.getInstance().setDuration(duration);
    }

    public static void setDismissCallback(OnDismissCallback dismissCallback) {
        SurveyState.getInstance().setDismissCallback(dismissCallback);
    }

    public static void setSurveyTitle(String surveyTitle) {
        SurveyState.getInstance().setSurveyTitle(surveyTitle);
    }

    public static void setSurveyListener(SurveyListener surveyListener) {
        SurveyState.getInstance().setSurveyListener(surveyListener);
    }


    public static void setTimestamp(long timestamp) {
        SurveyLimits.getInstance().setTimestamp(timestamp);
    }

    /**
     * Sets both limits in one call and takes ints, unlike setDuration, which changes only the
     * duration and takes a long.
     */
    public static void setLimits(int duration, int count) {
        SurveyLimits.getInstance().setLimits(duration, count);
    }

    public static void setSurveyToken(String surveyToken) {
        SurveyLimits.getInstance().setSurveyToken(surveyToken);
    }

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    public static final long RESET_INTERVAL = TimeUnit.DAYS.toMillis(7);
}
