// Stand-in for the Instabug SDK (not served here): no bug-report service; each request is kept in memory (sentRequests) and succeeds with no body.
package com.instabug.library.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkManager {
    public static final List<Request> sentRequests = new CopyOnWriteArrayList<>();

    public void doRequest(Request request, Request.Callbacks callbacks) {
        sentRequests.add(request);
        callbacks.onSucceeded(null);
    }
}
