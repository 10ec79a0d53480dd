// Stand-in for the OneSignal 3.x library (not served here): an in-process push entry point, no push service.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Keeps the handlers given at init and answers idsAvailable with a device id that is made once and
 * kept in SharedPreferences. {@link #deliver} hands a push to the handlers in this process.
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

    private static final String PREFS = "onesignal_stand_in";
    private static final String KEY_PLAYER_ID = "player_id";

    private static Context appContext;
    private static String playerId;
    private static volatile Builder current;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        remember(context);
        return new Builder();
    }

    /** Calls handler on the main thread with this device's id; the registration id is null. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String id = deviceId();
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(id, null));
    }

    /**
     * Delivers a push in-process on the main thread: the received handler gets it, and when
     * opened is true the opened handler gets it too (as a tap on the tray notification).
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
        notification.shown = !appInFocus;
        Runnable dispatch = () -> {
            Builder builder = current;
            if (builder == null) return;
            if (builder.receivedHandler != null) builder.receivedHandler.notificationReceived(notification);
            if (opened && builder.openedHandler != null) {
                OSNotificationOpenResult result = new OSNotificationOpenResult();
                result.notification = notification;
                builder.openedHandler.notificationOpened(result);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch.run(); else new Handler(Looper.getMainLooper()).post(dispatch);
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
