/*
 * Turns the callback-based NetworkManager request into an RxJava Completable, which
 * UserAttributesRepository defers and hands to its caller. send wraps a POST to ENDPOINT carrying
 * the app token and the attributes body. The success callback completes the emitter, and the
 * failure callback passes its error to the emitter.
 */
package com.instabug.library.network.service.sync;

import com.instabug.library.internal.preferences.PreferenceCache;
import com.instabug.library.network.NetworkManager;
import com.instabug.library.network.Request;

import org.json.JSONObject;

import io.reactivex.Completable;

/**
 * Posts user attributes to the bug-report service through its NetworkManager.
 */
public class UserAttributesService {

    public static final String ENDPOINT = "/users/attributes";

    public final NetworkManager networkManager;
    public final PreferenceCache preferenceCache;

    public UserAttributesService(NetworkManager networkManager, PreferenceCache preferenceCache) {
        this.networkManager = networkManager;
        this.preferenceCache = preferenceCache;
    }

    /**
     * Completes when the service accepts the attributes and fails with its error otherwise.
     */
    public Completable send(String appToken, JSONObject attributes) {
        // Completable.create runs this lambda once per subscriber, so each subscription posts
        // again. The response object itself is ignored; only the callback that fires matters.
        return Completable.create(emitter -> networkManager.doRequest(
                new Request("POST", ENDPOINT, appToken, attributes),
                new Request.Callbacks() {
                    @Override
                    public void onSucceeded(Object response) {
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        emitter.onError(error);
                    }
                }));
    }
}
