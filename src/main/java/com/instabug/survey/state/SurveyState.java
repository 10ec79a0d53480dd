/*
 * Holds process-wide survey settings in a lazily created singleton: the enabled, forced and
 * dismissable flags, the title, the listener, and the show and dismiss callbacks. getInstance
 * creates the instance through init on first use. reset drops the instance so that the next
 * getInstance starts over with default values.
 */
package com.instabug.survey.state;

import com.instabug.survey.OnDismissCallback;
import com.instabug.survey.OnShowCallback;
import com.instabug.survey.SurveyListener;

public class SurveyState {

    public static SurveyState instance;

    /**
     * Defaults: enabled starts true, forced and dismissable start false, and the callbacks, title
     * and listener start null.
     */
    public boolean enabled = true;
    public OnShowCallback showCallback;
    public OnDismissCallback dismissCallback;
    public boolean forced = false;
    public boolean dismissable = false;
    public String surveyTitle;
    public SurveyListener surveyListener;
    public StringBuilder textBuffer = new StringBuilder();

    public SurveyState() {
    }

    /**
     * Replaces the instance unconditionally, discarding every setting held so far.
     */
    public static void init() {
        instance = new SurveyState();
    }

    public static SurveyState getInstance() {
        if(instance == null)
            init();
        return instance;
    }

    /**
     * Clears the static reference rather than the fields, so a reference obtained before reset
     * keeps its old values.
     */
    public static void reset() {
        instance = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OnShowCallback getShowCallback() {
        return showCallback;
    }

    public OnDismissCallback getDismissCallback() {
        return dismissCallback;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public String getSurveyTitle() {
        return surveyTitle;
    }

    public SurveyListener getSurveyListener() {
        return surveyListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public void setShowCallback(OnShowCallback showCallback) {
        this.showCallback = showCallback;
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setSurveyTitle(String surveyTitle) {
        this.surveyTitle = surveyTitle;
    }

    public void setSurveyListener(SurveyListener surveyListener) {
        this.surveyListener = surveyListener;
    }

}
