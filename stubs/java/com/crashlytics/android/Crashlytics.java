// Stand-in for the Crashlytics library (not served here): a no-op kit; crash reporting is not rebuilt.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
