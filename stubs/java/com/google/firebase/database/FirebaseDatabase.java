// Stand-in for Firebase Realtime Database (not served here): entry point to one in-memory tree shared by
// everything in this JVM (class loader), with hooks for tests and the replacement server.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Store.parse(path));
    }

    /** Hook for tests: empties the tree and drops every listener. */
    public static void clear() {
        Store.clear();
    }

    /** Hook for tests and the server: a copy of the value stored at path, read at once (no listener). */
    public static Object valueAt(String path) {
        return Store.valueAt(path);
    }
}
