// Stand-in for LeanCloud's AVAnalytics (analytics service, not on Maven Central): logs what it is given.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVAnalytics {

	public static void enableCrashReport(Context context, boolean enabled) {
		Log.d("AVAnalytics", "enableCrashReport " + enabled);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d("AVAnalytics", "onEvent " + eventId + " " + label);
	}
}
