package com.instabug.survey.state;

/**
 * Process-wide survey limits: how many surveys may show within a duration, and the survey token
 * and timestamp. A fresh instance holds zeros and no token.
 */
public class SurveyLimits {

    public static SurveyLimits instance;

    public long duration;
    public int count;
    public String surveyToken;
    public long timestamp;

    public static SurveyLimits getInstance() {
        if (instance == null)
            instance = new SurveyLimits();
        return instance;
    }

    public long getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    public String getSurveyToken() {
        return surveyToken;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSurveyToken(String surveyToken) {
        this.surveyToken = surveyToken;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLimits(int duration, int count) {
        this.duration = duration;
        this.count = count;
    }
}
