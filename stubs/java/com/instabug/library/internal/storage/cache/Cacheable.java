// Stand-in for the Instabug SDK (not served here): a model that is cached as its JSON text.
package com.instabug.library.internal.storage.cache;

import org.json.JSONException;

public interface Cacheable {
    String toJson() throws JSONException;

    void fromJson(String json) throws JSONException;
}
