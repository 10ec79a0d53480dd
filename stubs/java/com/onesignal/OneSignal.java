// Stand-in for the OneSignal 3.x library (not served here): an in-process push entry point, no push service.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the handlers given at init and answers idsAvailable with a device id that is made once and
 * kept in SharedPreferences. {@link #deliver} hands a push to the handlers in this process;
 * {@link #postNotification} is the push service's send call, which the replacement server uses.
 */
public final class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    private static final String PREFS = "onesignal_stand_in";
    private static final String KEY_PLAYER_ID = "player_id";

    private static Context appContext;
    private static String playerId;
    private static volatile Builder current;
    /** Activities of the app resumed now: the app is in focus while there is one. */
    private static volatile int resumedActivities;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        remember(context);
        if (appContext instanceof Application) {
            resumedActivities = 0;
            ((Application) appContext).registerActivityLifecycleCallbacks(new FocusTracker());
        }
        return new Builder();
    }

    /**
     * Sends a push ({"contents":{"en":body}, "headings":{"en":title}, "data":{...},
     * "include_player_ids":[...]}): this device gets it when its id is listed, in focus while one of
     * the app's activities is resumed.
     */
    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        JSONArray ids = json.optJSONArray("include_player_ids");
        boolean here = false;
        for (int i = 0; ids != null && i < ids.length(); i++) here |= deviceId().equals(ids.optString(i));
        if (here) {
            JSONObject headings = json.optJSONObject("headings");
            JSONObject contents = json.optJSONObject("contents");
            deliver(null, headings == null ? "" : headings.optString("en"), contents == null ? "" : contents.optString("en"),
                    json.optJSONObject("data"), resumedActivities > 0, false);
        }
        if (handler != null) handler.onSuccess(new JSONObject());
    }

    /** Calls handler on the main thread with this device's id; the registration id is null. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String id = deviceId();
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(id, null));
    }

    /**
     * Delivers a push in-process on the main thread: the received handler gets it, and when
     * opened is true the opened handler gets it too (as a tap on the tray notification). The app's
     * declared NotificationExtender service (if any) is asked first; unless it returns true, the push
     * is posted to the tray when the app is out of focus, or in focus with the Notification option.
     */
    public static void deliver(Context context, String title, String body, JSONObject additionalData,
                               boolean appInFocus, boolean opened) {
        remember(context);
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.notificationID = UUID.randomUUID().toString();
        payload.title = title;
        payload.body = body;
        payload.additionalData = additionalData != null ? additionalData : new JSONObject();
        final OSNotification notification = new OSNotification();
        notification.payload = payload;
        notification.isAppInFocus = appInFocus;
        Runnable dispatch = () -> {
            Builder builder = current;
            if (builder == null) return;
            OSNotificationReceivedResult received = new OSNotificationReceivedResult();
            received.payload = payload;
            received.isAppInFocus = appInFocus;
            NotificationExtenderService extender = extender();
            notification.shown = (extender == null || !extender.onNotificationProcessing(received))
                    && (!appInFocus || builder.displayOption == OSInFocusDisplayOption.Notification);
            if (notification.shown) showInTray(notification);
            if (builder.receivedHandler != null) builder.receivedHandler.notificationReceived(notification);
            if (opened && builder.openedHandler != null) {
                OSNotificationOpenResult result = new OSNotificationOpenResult();
                result.notification = notification;
                builder.openedHandler.notificationOpened(result);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch.run(); else new Handler(Looper.getMainLooper()).post(dispatch);
    }

    /** A new instance of the service that answers com.onesignal.NotificationExtender in this app. */
    private static NotificationExtenderService extender() {
        if (appContext == null) return null;
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(appContext.getPackageName());
        List<ResolveInfo> found = appContext.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) return null;
        try {
            return (NotificationExtenderService) Class.forName(found.get(0).serviceInfo.name, true,
                    appContext.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void showInTray(OSNotification notification) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("onesignal", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        notification.androidNotificationId = notification.payload.notificationID.hashCode();
        manager.notify(notification.androidNotificationId, new Notification.Builder(appContext, "onesignal")
                .setSmallIcon(appContext.getApplicationInfo().icon)
                .setContentTitle(notification.payload.title)
                .setContentText(notification.payload.body)
                .build());
    }

    private static synchronized void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static synchronized String deviceId() {
        if (playerId != null) return playerId;
        SharedPreferences prefs = appContext != null ? appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        playerId = prefs != null ? prefs.getString(KEY_PLAYER_ID, null) : null;
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            if (prefs != null) prefs.edit().putString(KEY_PLAYER_ID, playerId).apply();
        }
        return playerId;
    }

    private static final class FocusTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
        @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    public static final class Builder {
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        boolean unsubscribeWhenDisabled;
        NotificationOpenedHandler openedHandler;
        NotificationReceivedHandler receivedHandler;

        Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public void init() {
            current = this;
        }
    }
}
