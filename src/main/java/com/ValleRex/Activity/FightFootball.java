/*
 * Application subclass that, when the process starts, sets up AVOSCloud with the app id and key
 * and turns on its crash reporting.
 */
package com.ValleRex.Activity;

import android.app.Application;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;

public class FightFootball extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");
		AVAnalytics.enableCrashReport(this, true);
	}

}
