// Stand-in for LeanCloud's AVOSCloud (analytics back end, not on Maven Central): logs what it is given.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVOSCloud {

	public static void initialize(Context context, String applicationId, String clientKey) {
		Log.d("AVOSCloud", "initialize " + applicationId);
	}
}
