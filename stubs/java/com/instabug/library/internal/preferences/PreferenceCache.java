// Stand-in for the Instabug SDK (not served here): a cache over the named shared preferences; no member of it is called.
package com.instabug.library.internal.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceCache {
    public final SharedPreferences preferences;

    public PreferenceCache(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
