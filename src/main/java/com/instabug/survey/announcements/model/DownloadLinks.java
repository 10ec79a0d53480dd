/*
 * Wraps the Android download link and maps it to and from the android JSON key.
 */
package com.instabug.survey.announcements.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLinks implements Serializable {
    public String androidLink;

    public static DownloadLinks fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        DownloadLinks downloadLinks = new DownloadLinks();

        // optString yields an empty string when android is absent, so a parsed link is not null.
        downloadLinks.setAndroidLink(jsonObject.optString("android"));
        return downloadLinks;
    }

    public String getAndroidLink() {
        return androidLink;
    }

    public void setAndroidLink(String androidLink) {
        this.androidLink = androidLink;
    }

    public static JSONObject toJson(DownloadLinks downloadLinks) throws JSONException {
        JSONObject object = new JSONObject();
        // A null argument gives an empty object, and a null link leaves the android key out.
        if (downloadLinks != null) {
            object.put("android", downloadLinks.getAndroidLink());
        }
        return object;
    }
}
