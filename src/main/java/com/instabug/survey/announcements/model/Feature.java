package com.instabug.survey.announcements.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature of an announcement, kept as the "value" of its JSON object.
 */
public class Feature implements Serializable {

    public String value;

    public String getValue() {
        return value;
    }

    /**
     * Every element must be an object, or the whole call throws. An absent "value" stays null.
     */
    public static ArrayList<Feature> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Feature> features = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            Feature feature = new Feature();
            if (object.has("value")) {
                feature.value = object.getString("value");
            }
            features.add(feature);
        }
        return features;
    }

    /**
     * A null list yields an empty array.
     */
    public static JSONArray toJsonArray(ArrayList<Feature> features) throws JSONException {
        JSONArray array = new JSONArray();
        if (features != null) {
            for (Feature feature : features) {
                array.put(new JSONObject().put("value", feature.getValue()));
            }
        }
        return array;
    }
}
