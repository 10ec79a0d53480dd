/*
 * Network task that, when handled, runs SyncManager's sync with the task's context. start only
 * constructs a new task and keeps no reference to it.
 */
package com.instabug.library.network.worker.sync;

import android.content.Context;

import com.instabug.library.SyncManager;
import com.instabug.library.network.BaseNetworkTask;

public class BackgroundSyncTask extends BaseNetworkTask {


    public BackgroundSyncTask(Context context) {
        super(context);
    }

    public static void start(Context context) {
        new BackgroundSyncTask(context);
    }

    @Override
    public void onHandleTask() throws Exception {
        performSync();
    }

    /**
     * Cancellation and completion need no cleanup here, so both hooks are left empty.
     */
    @Override
    public void onTaskCancelled() {
    }

    @Override
    public void onTaskFinished() {
    }

    public final void performSync() {
        SyncManager.getInstance().sync(getContext());
    }

}
