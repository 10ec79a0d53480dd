// Stand-in for Firebase Realtime Database (not served here): placeholder replaced by the write time
// (System.currentTimeMillis()) when a value is stored.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}
}
