// Stand-in for the Instabug SDK (not served here): one request to the bug-report service and the callbacks for its answer.
package com.instabug.library.network;

import org.json.JSONObject;

public class Request {
    public final String method;
    public final String endpoint;
    public final String appToken;
    public final JSONObject body;

    public Request(String method, String endpoint, String appToken, JSONObject body) {
        this.method = method;
        this.endpoint = endpoint;
        this.appToken = appToken;
        this.body = body;
    }

    public interface Callbacks {
        void onSucceeded(Object response);

        void onFailed(Throwable error);
    }
}
