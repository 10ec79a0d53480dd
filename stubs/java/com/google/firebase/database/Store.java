// Stand-in for Firebase Realtime Database (not served here): the process-wide in-memory tree and its
// listener registrations. Writes replace the nodes along their path (old snapshots stay intact), run under
// one lock from any thread, and post listener events to the Android main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Unlike Firebase, nothing here is persisted or synced with a server: the whole tree and every
 * listener live in static fields of this process, and clear() drops both.
 */
final class Store {
    private static final Object LOCK = new Object();
    private static final List<Registration> REGS = new ArrayList<>();
    private static final ArrayDeque<Runnable> INLINE = new ArrayDeque<>();
    private static Object root;
    private static long lastPushTime;
    private static int pushCounter;

    private Store() {}

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>();
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    // ---- paths and nodes ----------------------------------------------------------------------

    static List<String> parse(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            checkKey(s);
            out.add(s);
        }
        return out;
    }

    static void checkKey(String key) {
        // Only these characters are refused here; Firebase also rejects keys with ASCII control
        // characters and keys longer than 768 bytes.
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) throw new DatabaseException("Invalid key or path segment: '" + key + "'");
    }

    static Object get(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m;
        if (node instanceof Map) m = new HashMap<>((Map<String, Object>) node);
        else if (value == null) return node;
        else m = new HashMap<>();
        String k = path.get(i);
        Object child = set(m.get(k), path, i + 1, value);
        if (child == null) m.remove(k);
        else m.put(k, child);
        return m.isEmpty() ? null : m;
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- operations ---------------------------------------------------------------------------

    static void write(Map<List<String>, Object> updates, DatabaseReference ref, DatabaseReference.CompletionListener done) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> e : updates.entrySet()) root = set(root, e.getKey(), 0, e.getValue());
            for (Registration r : new ArrayList<>(REGS)) {
                for (List<String> p : updates.keySet()) {
                    if (overlaps(p, r.query.path)) {
                        refresh(r);
                        break;
                    }
                }
            }
            // The completion always reports a null error, because no write fails or waits for a
            // server here.
            if (done != null) post(() -> done.onComplete(null, ref));
        }
        drain();
    }

    /**
     * No security rules are checked in this stub, so onCancelled is never called on any listener.
     */
    static void addValueListener(Query q, ValueEventListener l, boolean once) {
        synchronized (LOCK) {
            Object v = q.view(get(root, q.path));
            DataSnapshot s = new DataSnapshot(q.getRef(), v);
            if (once) {
                post(() -> l.onDataChange(s));
            } else {
                Registration r = new Registration(q, l, null);
                r.lastValue = v;
                REGS.add(r);
                post(r, () -> l.onDataChange(s));
            }
        }
        drain();
    }

    static void addChildListener(Query q, ChildEventListener l) {
        synchronized (LOCK) {
            Registration r = new Registration(q, null, l);
            REGS.add(r);
            refresh(r); // every existing child arrives as added
        }
        drain();
    }

    static void removeListener(Query q, Object listener) {
        synchronized (LOCK) {
            REGS.removeIf(r -> {
                boolean hit = (r.value == listener || r.child == listener) && r.query.path.equals(q.path);
                if (hit) r.active = false;
                return hit;
            });
        }
    }

    /** Computes the events one registration misses since its last state; called under LOCK. */
    private static void refresh(Registration r) {
        Object data = get(root, r.query.path);
        DatabaseReference ref = r.query.getRef();
        if (r.value != null) {
            Object v = r.query.view(data);
            if (Objects.equals(v, r.lastValue)) return;
            r.lastValue = v;
            DataSnapshot s = new DataSnapshot(ref, v);
            post(r, () -> r.value.onDataChange(s));
            return;
        }
        LinkedHashMap<String, Object> old = r.lastChildren;
        LinkedHashMap<String, Object> now = r.query.children(data);
        r.lastChildren = now;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (now.containsKey(e.getKey())) continue;
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            post(r, () -> r.child.onChildRemoved(s));
        }
        Map<String, String> oldPrev = previousKeys(old, now);
        Map<String, String> newPrev = previousKeys(now, old);
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String k = e.getKey();
            String p = prev;
            prev = k;
            DataSnapshot s = new DataSnapshot(ref.child(k), e.getValue());
            if (!old.containsKey(k)) {
                post(r, () -> r.child.onChildAdded(s, p));
            } else if (!Objects.equals(old.get(k), e.getValue())) {
                post(r, () -> r.child.onChildChanged(s, p));
                if (!Objects.equals(oldPrev.get(k), newPrev.get(k))) post(r, () -> r.child.onChildMoved(s, p));
            }
        }
    }

    /** For each key of a that b also has: the key before it in a's order, counting only keys b has. */
    private static Map<String, String> previousKeys(Map<String, ?> a, Map<String, ?> b) {
        Map<String, String> out = new HashMap<>();
        String prev = null;
        for (String k : a.keySet()) {
            if (!b.containsKey(k)) continue;
            out.put(k, prev);
            prev = k;
        }
        return out;
    }

    /**
     * Firebase push IDs are 20 characters ending in random ones; keys here are a dash and 16 hex
     * digits built from the clock and a counter, with nothing random.
     */
    static String pushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCounter = 0;
            } else if (++pushCounter > 0xFFFFF) {
                lastPushTime++;
                pushCounter = 0;
            }
            // fixed-width lower-case hex: string order is creation order
            return String.format("-%011x%05x", lastPushTime, pushCounter);
        }
    }

    static Object valueAt(String path) {
        synchronized (LOCK) {
            return Values.copy(get(root, parse(path)));
        }
    }

    static void clear() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : REGS) r.active = false;
            REGS.clear();
            INLINE.clear();
        }
    }

    // ---- delivery -----------------------------------------------------------------------------

    private static void post(Registration r, Runnable run) {
        post(() -> {
            if (r.active) run.run();
        });
    }

    private static void post(Runnable run) {
        Looper main = null;
        try {
            main = Looper.getMainLooper();
        } catch (Throwable ignored) {
            // plain JVM without Android: delivered inline after the lock is released
        }
        if (main == null) INLINE.add(run);
        else new Handler(main).post(run);
    }

    private static void drain() {
        if (Thread.holdsLock(LOCK)) return;
        while (true) {
            Runnable r;
            synchronized (LOCK) {
                r = INLINE.poll();
            }
            if (r == null) return;
            r.run();
        }
    }

    static List<String> join(List<String> base, List<String> more) {
        List<String> out = new ArrayList<>(base);
        out.addAll(more);
        return out;
    }
}
