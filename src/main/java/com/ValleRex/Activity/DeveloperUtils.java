/*
 * Turns on StrictMode reporting, which only writes to the log. The thread policy detects
 * everything, and the VM policy adds more leak checks as the SDK level rises. Any exception while
 * building the policies is caught and logged, so a failure never stops startup.
 */
package com.ValleRex.Activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

@SuppressLint(value = "NewApi")
public class DeveloperUtils {
	public static void setDeveloperMode() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectAll().penaltyLog().build());

				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				builder.detectLeakedSqlLiteObjects();

				// GINGERBREAD_MR1 is API 10, so closable-object leak checks start at API 11; at
				// API 9 and 10 only SQLite leaks are watched.
				if (sdk > Build.VERSION_CODES.GINGERBREAD_MR1) {
					builder.detectLeakedClosableObjects();
				}

				// ICE_CREAM_SANDWICH_MR1 is API 15, so registration leak checks need API 16 or
				// later.
				if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					builder.detectLeakedRegistrationObjects();
				}

				builder.penaltyLog();

				StrictMode.setVmPolicy(builder.build());

			} catch (Exception e) {
				Log.e("DeveloperUtils", e.getMessage());
			}
		}
	}
}
