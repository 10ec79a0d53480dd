// Stand-in for the OneSignal 3.x library (not served here): what a NotificationExtenderService is given.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
    public boolean restoring;
}
