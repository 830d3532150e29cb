// Stand-in for com.crashlytics.android.Crashlytics (crash reporting service, not rebuilt): reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
