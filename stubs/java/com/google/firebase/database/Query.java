// Stand-in for Firebase Realtime Database (not served here): a location plus ordering, range and limit;
// children are ordered by the order-by value, then by key.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int BY_KEY = 1;
    private static final int BY_CHILD = 2;

    final List<String> path;
    private int order; // 0: none (key order)
    private List<String> orderChild;
    private boolean hasStart;
    private boolean hasEnd;
    private Object start;
    private Object end;
    private int limit; // 0: none
    private boolean fromLast;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.order = order;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * An orderByKey or orderByChild call on a query that already has an order replaces it here,
     * while Firebase throws IllegalArgumentException.
     */
    public Query orderByKey() {
        Query q = copy();
        q.order = BY_KEY;
        return q;
    }

    public Query orderByChild(String childPath) {
        Query q = copy();
        q.order = BY_CHILD;
        q.orderChild = Store.parse(childPath);
        return q;
    }

    public Query startAt(String value) {
        return range(value, true, false);
    }

    public Query endAt(String value) {
        return range(value, false, true);
    }

    public Query equalTo(boolean value) {
        return range(value, true, true);
    }

    /**
     * A start or end bound set a second time overwrites the first here, while Firebase throws when
     * startAt, endAt or equalTo repeats a bound.
     */
    private Query range(Object value, boolean isStart, boolean isEnd) {
        if (order != BY_CHILD && !(value instanceof String)) throw new IllegalArgumentException("Key ranges take string bounds");
        Query q = copy();
        if (isStart) {
            q.hasStart = true;
            q.start = value;
        }
        if (isEnd) {
            q.hasEnd = true;
            q.end = value;
        }
        return q;
    }

    public Query limitToFirst(int n) {
        return limit(n, false);
    }

    public Query limitToLast(int n) {
        return limit(n, true);
    }

    /**
     * A later limit replaces an earlier one here, while Firebase throws when a limit is already
     * set.
     */
    private Query limit(int n, boolean last) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer");
        Query q = copy();
        q.limit = n;
        q.fromLast = last;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.removeListener(this, listener);
    }

    // ---- evaluation (data is the stored node at path) -----------------------------------------

    /** What a value listener sees: the node itself, or for a query its selected children in order. */
    Object view(Object data) {
        if (order == 0 && !hasStart && !hasEnd && limit == 0) return data;
        LinkedHashMap<String, Object> m = children(data);
        return m.isEmpty() ? null : m;
    }

    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> children(Object data) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(data instanceof Map)) return out;
        List<Map.Entry<String, Object>> list = new ArrayList<>(((Map<String, Object>) data).entrySet());
        list.sort((a, b) -> {
            int c = order == BY_CHILD ? Values.compareValues(sortValue(a), sortValue(b)) : 0;
            return c != 0 ? c : Values.compareKeys(a.getKey(), b.getKey());
        });
        list.removeIf(e -> hasStart && bound(e, start) < 0 || hasEnd && bound(e, end) > 0);
        if (limit > 0 && list.size() > limit) {
            list = fromLast ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        }
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return Store.get(e.getValue(), orderChild);
    }

    private int bound(Map.Entry<String, Object> e, Object b) {
        return order == BY_CHILD ? Values.compareValues(sortValue(e), b) : Values.compareKeys(e.getKey(), (String) b);
    }
}
