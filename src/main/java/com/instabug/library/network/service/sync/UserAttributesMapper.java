package com.instabug.library.network.service.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a user's identity to the attributes body the bug-report service takes.
 */
public class UserAttributesMapper {

    /**
     * A null e-mail or name is left out of the body.
     */
    public JSONObject toJson(String email, String name) throws JSONException {
        return new JSONObject().put("email", email).put("name", name);
    }
}
