// Stand-in for the Instabug SDK (not served here): counts the syncs asked of it; no data is synced.
package com.instabug.library;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();

    /** How many syncs were asked for in this process. */
    public final AtomicInteger syncs = new AtomicInteger();

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public void sync(Context context) {
        syncs.incrementAndGet();
    }
}
