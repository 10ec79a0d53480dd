// Stand-in for Firebase Realtime Database (not served here): an immutable view of the data at a location
// or query when an event was raised; getValue(Class) maps it onto a bean.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data; // a LinkedHashMap is a query result whose order is kept

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return data != null;
    }

    /** String, Boolean, Long, Double, a HashMap of those, or null; a fresh copy on each call. */
    public Object getValue() {
        return Values.copy(data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Values.toJava(data, type);
    }

    public DataSnapshot child(String childPath) {
        return new DataSnapshot(ref.child(childPath), Store.get(data, Store.parse(childPath)));
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (!(data instanceof Map)) return out;
        List<String> keys = new ArrayList<>(((Map<String, ?>) data).keySet());
        if (!(data instanceof LinkedHashMap)) keys.sort(Values::compareKeys);
        for (String k : keys) out.add(new DataSnapshot(ref.child(k), ((Map<?, ?>) data).get(k)));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + data + " }";
    }
}
