// Stand-in for the Instabug SDK (not served here): a task that runs once made: onHandleTask is posted to the main looper, then
// onTaskFinished follows, or onTaskCancelled if it threw. No network.
package com.instabug.library.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseNetworkTask {
    private final Context context;

    public BaseNetworkTask(Context context) {
        this.context = context;
        new Handler(Looper.getMainLooper()).post(this::run);
    }

    public Context getContext() {
        return context;
    }

    public abstract void onHandleTask() throws Exception;

    public abstract void onTaskCancelled();

    public abstract void onTaskFinished();

    private void run() {
        try {
            onHandleTask();
        } catch (Exception e) {
            onTaskCancelled();
            return;
        }
        onTaskFinished();
    }
}
