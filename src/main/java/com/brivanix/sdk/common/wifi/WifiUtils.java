/*
 * Wraps WifiManager and system settings to read airplane mode, Wi-Fi state and the adapter's MAC,
 * and to turn Wi-Fi on or off. Hotspot state comes from a hidden getWifiApState method found by
 * reflection. Each comparison first passes the expected state through adjustApStateValue, which
 * adds 10 on SDK levels above 10.
 */
package com.brivanix.sdk.common.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.brivanix.sdk.common.log.DmLogger;

import java.lang.reflect.Method;

public class WifiUtils {
	public static boolean isAirplaneModeOn(Context context) {
		boolean b = false;

		// API 17 and later read the flag from Settings.Global, older releases from
		// Settings.System; both default to 0, meaning off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			b = Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			b = Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		return b;
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wfm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		return wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public static boolean isWifiDisabled(WifiManager wfm) {
		return wfm.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
	}

	public static int getWifiStatus(Context context) {
		WifiManager wfm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		return wfm.getWifiState();
	}

	public static boolean isWifiStateUnknown(WifiManager wfm) {
		boolean b = false;
		int wifiState = wfm.getWifiState();
		// Any state outside the four stable and transitional ones, such as WIFI_STATE_UNKNOWN,
		// counts as unknown.
		if (wifiState != WifiManager.WIFI_STATE_ENABLED &&
				wifiState != WifiManager.WIFI_STATE_ENABLING &&
				wifiState != WifiManager.WIFI_STATE_DISABLED &&
				wifiState != WifiManager.WIFI_STATE_DISABLING) {
			b = true;
		}
		return b;
	}

	public static boolean setWifiEnabled(Context context, boolean enabled) {
		WifiManager wfm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		return wfm.setWifiEnabled(enabled);
	}

	public static String getWifiMacAddress(Context context) {
		String s = null;
		final WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		if (wifiInfo != null) {
			s = wifiInfo.getMacAddress();
		}

		return s;
	}

	/**
	 * Upper-cases the address and removes colons and dots, so aa:bb:cc:dd:ee:ff becomes
	 * AABBCCDDEEFF; SsidCodec takes its trailing hex digits.
	 */
	public static String getNormalizedWifiMac(Context context) {
		String s = getWifiMacAddress(context);
		if (s != null) {
			s = s.toUpperCase();
			s = s.replaceAll(":", "");
			s = s.replaceAll("\\.", "");
		}

		return s;
	}

	public static boolean isWifiApEnabled(Context context) {
		WifiManager wfm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		int wifiState = getWifiApState(wfm);

		// Compares with state 3 after adjustment, which is 13 on SDK levels above 10.
		return adjustApStateValue(3) == wifiState;
	}

	public static boolean isWifiApDisabled(Context context) {
		WifiManager wfm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		return adjustApStateValue(1) == getWifiApState(wfm);
	}

	public static boolean isWifiApStateUnknown(Context context) {
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return isWifiApStateUnknown(mgr);
	}

	public static boolean isWifiApStateUnknown(WifiManager wfm) {
		boolean b = false;
		int wifiState = getWifiApState(wfm);
		// Each of the raw values 0 to 3 is shifted the same way before comparing.
		if (wifiState != adjustApStateValue(3) &&
				wifiState != adjustApStateValue(2) &&
				wifiState != adjustApStateValue(1) &&
				wifiState != adjustApStateValue(0)) {
			b = true;
		}
		return b;
	}

	public static int adjustApStateValue(int apState) {
		int retval = apState;
		if (Build.VERSION.SDK_INT > 10) {
			retval += 10;
		}
		return retval;
	}

	public static int getWifiApState(final WifiManager wfm) {
		// Defaults to the adjusted disabled value, so any reflection failure is logged and
		// reported as disabled, making isWifiApEnabled false.
		int wifiApState = adjustApStateValue(1);
		try {
			// Hidden framework method, looked up by reflection
			final Method methodGetWifiApState = wfm.getClass().getMethod(
					"getWifiApState");
			wifiApState = (Integer) methodGetWifiApState.invoke(wfm);
		} catch (Exception e) {
			DmLogger.error("DmWirelessCommon", "Cannot get WiFi AP state", e);
		}
		return wifiApState;
	}

}
