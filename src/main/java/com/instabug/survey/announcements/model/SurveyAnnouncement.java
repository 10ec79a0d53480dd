/*
 * Models a cacheable announcement with a title, description, options, features, type, answer and
 * config, and converts it to and from JSON strings. Single objects go through fromJson and toJson.
 * The static array helpers loop over these and pass each element through its string form. Features
 * are handled by Feature, and config by AnnouncementConfig. The valid flag is set only by
 * updateValid from the current features, and no JSON method reads or writes it.
 */
package com.instabug.survey.announcements.model;

import com.instabug.library.internal.storage.cache.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnnouncement implements Cacheable, Serializable {

    public long id;
    public String title;
    public String description;
    public ArrayList<String> options;
    public ArrayList<Feature> features;
    public int type;
    public String answer;
    /**
     * Set only by updateValid; neither fromJson nor toJson touches it.
     */
    public boolean valid;
    public AnnouncementConfig config;

    public SurveyAnnouncement() {
    }

    public String getAnswer() {
        return answer;
    }

    public String getDescription() {
        return this.description;
    }

    public ArrayList<Feature> getFeatures() {
        return this.features;
    }

    public List<String> getOptions() {
        return this.options;
    }

    public String getTitle() {
        return this.title;
    }

    public static ArrayList<SurveyAnnouncement> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<SurveyAnnouncement> announcements = new ArrayList<>();

        // A null array yields an empty list; getJSONObject throws if an element is not an object,
        // so the whole list is abandoned.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SurveyAnnouncement surveyAnnouncement = new SurveyAnnouncement();
                surveyAnnouncement.fromJson(jsonObject.toString());
                announcements.add(surveyAnnouncement);
            }
        }

        return announcements;
    }

    /**
     * Each key is optional. An absent key leaves its field unchanged, so calling this on a reused
     * instance keeps that instance's older values.
     */
    @Override
    public void fromJson(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        if (object.has("id")) {
            setId(object.getLong("id"));
        }
        if (object.has("title")) {
            setTitle(object.getString("title"));
        }
        if (object.has("description")) {
            setDescription(object.getString("description"));
        }
        if (object.has("options")) {
            JSONArray jsonArray = object.getJSONArray("options");
            ArrayList<String> optionsToBeAdded = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                optionsToBeAdded.add(jsonArray.getString(i));
            }
            setOptions(optionsToBeAdded);
        }
        if (object.has("features")) {
            setFeatures(Feature.fromJsonArray(object.getJSONArray("features")));
        }
        if (object.has("type")) {
            setType(object.getInt("type"));
        }
        if (object.has("answer")) {
            setAnswer(object.getString("answer"));
        }
        // AnnouncementConfig.fromJson swallows a missing download_links, so a config object
        // without it still produces a config, with null links.
        if (object.has("config")) {
            setConfig(AnnouncementConfig.fromJson(object.getJSONObject("config")));
        }
    }

    public long getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public boolean isValid() {
        return this.valid;
    }

    // valid only while no feature carries a non-empty value
    public void updateValid() {
        this.valid = true;
        for (Feature feature : getFeatures()) {
            if (feature.getValue() != null && !feature.getValue().equals("")) {
                this.valid = false;
            }
        }
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // A null title, description or answer leaves its key out. A null config is written as an
        // empty object, so reading the result back yields a non-null config with no links.
        object.put("id", getId())
                .put("title", getTitle())
                .put("options", new JSONArray(getOptions()))
                .put("features", Feature.toJsonArray(getFeatures()))
                .put("type", getType())
                .put("answer", getAnswer())
                .put("description", getDescription())
                .put("type", getType())
                .put("config", AnnouncementConfig.toJson(getConfig()));
        return object.toString();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static JSONArray toJsonArray(ArrayList<SurveyAnnouncement> announcements) throws JSONException {
        // Each announcement is turned into a string and parsed again, so the array holds
        // JSONObjects; a null list gives an empty array.
        JSONArray jsonToCache = new JSONArray();
        if (announcements != null) {
            for (SurveyAnnouncement survey : announcements) {
                jsonToCache.put(new JSONObject(survey.toJson()));
            }
        }
        return jsonToCache;
    }

    public AnnouncementConfig getConfig() {
        return config;
    }

    public void setConfig(AnnouncementConfig config) {
        this.config = config;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }
}
