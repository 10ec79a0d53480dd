/*
 * Groups the network engine, request configuration and optional callbacks for one request into a
 * holder whose fields are final and set only in the constructor. Each getter returns the same
 * reference as its public field.
 */
package com.instabug.library.network.service.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.network.NetworkEngine;
import com.instabug.library.network.Request;

public class RequestBundle {

    @NonNull
    public final NetworkEngine network;

    @NonNull
    public final RequestConfig requestConfig;

    /**
     * May be null, so callers must check it before invoking any callback.
     */
    @Nullable
    public final Request.Callbacks callbacks;

    public RequestBundle(@NonNull NetworkEngine network, @NonNull RequestConfig requestConfig,
                         @Nullable Request.Callbacks callbacks) {
        this.network = network;
        this.requestConfig = requestConfig;
        this.callbacks = callbacks;
    }

    @NonNull
    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    @NonNull
    public NetworkEngine getNetwork() {
        return network;
    }

    @Nullable
    public Request.Callbacks getCallbacks() {
        return callbacks;
    }
}
