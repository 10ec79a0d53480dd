// Stand-in for the OneSignal 3.x library (not served here): a push the user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
