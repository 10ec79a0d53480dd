// Stand-in for Firebase Authentication (not served here): one in-process user session signed in only
// with custom tokens that issueCustomToken handed out in this JVM; state listeners run on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Adds the listener and calls it once (on the main thread) with the current state. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        for (AuthStateListener l : listeners) notify(l);
    }

    /**
     * Signs in at once with a token from {@link #issueCustomToken}; an unknown token throws
     * IllegalArgumentException. (Synchronous here; RxFirebaseAuth delivers the result on the main thread.)
     */
    public AuthResult signInWithCustomToken(String token) {
        String uid = token == null ? null : TOKENS.get(token);
        if (uid == null) throw new IllegalArgumentException("The custom token is not valid");
        FirebaseUser user = currentUser;
        if (user == null || !user.getUid().equals(uid)) {
            user = new FirebaseUser(uid);
            currentUser = user;
            for (AuthStateListener l : listeners) notify(l);
        }
        return new AuthResult(user);
    }

    /** Hook for the replacement server: a new opaque custom token that signs in as {@code uid}. */
    public static String issueCustomToken(String uid) {
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("uid is empty");
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("ct.");
        for (byte b : bytes) sb.append(String.format("%02x", b));
        String token = sb.toString();
        TOKENS.put(token, uid);
        return token;
    }

    /** Hook for tests: signs out, forgets issued tokens and drops listeners. */
    public static void clear() {
        TOKENS.clear();
        INSTANCE.listeners.clear();
        INSTANCE.currentUser = null;
    }

    private void notify(AuthStateListener l) {
        Runnable r = () -> {
            if (listeners.contains(l)) l.onAuthStateChanged(this);
        };
        Looper main = null;
        try {
            main = Looper.getMainLooper();
        } catch (Throwable ignored) {
            // plain JVM without Android: run inline
        }
        if (main == null) r.run();
        else new Handler(main).post(r);
    }
}
