// Stand-in for the OneSignal 3.x library (not served here): one received push.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
    public boolean shown;
    public int androidNotificationId;
}
