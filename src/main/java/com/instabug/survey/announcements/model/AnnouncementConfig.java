/*
 * Holds an announcement's download links and converts them to and from JSON under the
 * download_links key, handing the inner object to DownloadLinks.
 */
package com.instabug.survey.announcements.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementConfig implements Serializable {
    public DownloadLinks downloadLinks;

    public DownloadLinks getDownloadLinks() {
        return downloadLinks;
    }

    public void setDownloadLinks(DownloadLinks downloadLinks) {
        this.downloadLinks = downloadLinks;
    }

    public static JSONObject toJson(AnnouncementConfig config) throws JSONException {
        JSONObject object = new JSONObject();
        // A null config is written as an empty object, and fromJson reads that back as a config
        // with no links.
        if (config != null) {
            object.put("download_links", DownloadLinks.toJson(config.getDownloadLinks()));
        }
        return object;
    }

    public static AnnouncementConfig fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        AnnouncementConfig config = new AnnouncementConfig();
        // getJSONObject throws when download_links is absent or is not an object, so the config is
        // still returned with its links left null.
        try {
            config.setDownloadLinks(DownloadLinks.fromJson(jsonObject.getJSONObject("download_links")));
        } catch (JSONException ignored) {
            // missing or malformed download links leave them unset
        }
        return config;
    }
}
