// Stand-in for Umeng's MobClickCppHelper (analytics for cocos2d-x games, not on Maven Central): logs its start.
package com.umeng.mobclickcpp;

import android.content.Context;
import android.util.Log;

public class MobClickCppHelper {

	public static void init(Context context) {
		Log.d("MobClickCppHelper", "init " + context);
	}
}
