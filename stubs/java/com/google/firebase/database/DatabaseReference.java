// Stand-in for Firebase Realtime Database (not served here): a location in the in-memory tree, with
// writes (set, update, remove) and client-made push keys.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String childPath) {
        List<String> more = Store.parse(childPath);
        if (more.isEmpty()) throw new DatabaseException("Invalid child path: '" + childPath + "'");
        return new DatabaseReference(Store.join(path, more));
    }

    /** A child with a new unique key; keys sort in creation order. Nothing is written. */
    public DatabaseReference push() {
        return new DatabaseReference(Store.join(path, Collections.singletonList(Store.pushKey())));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Object stored = Values.fromJava(value, System.currentTimeMillis());
        Store.write(Collections.singletonMap(path, stored), this, listener);
    }

    /** Writes each entry at this location + its key (a key may hold several '/'-separated segments). */
    public void updateChildren(Map<String, ?> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, ?> update, CompletionListener listener) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : update.entrySet()) {
            writes.put(Store.join(path, Store.parse(e.getKey())), Values.fromJava(e.getValue(), now));
        }
        Store.write(writes, this, listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
