package com.brivanix.sdk.common.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Soft-AP (hotspot) and station helpers; the soft-AP calls are hidden framework methods, reached by reflection.
 */
public class WifiApUtils {
	private static final String TAG = WifiApUtils.class.getSimpleName();

	/**
	 * Hotspot configuration: open when pass is empty, else WPA2-PSK.
	 */
	public static WifiConfiguration createApConfig(WifiManager wfm, String ssid, String pass) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		// TextUtils.isEmpty treats null and "" alike; both give an open hotspot.
		if (TextUtils.isEmpty(pass)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
			config.preSharedKey = pass;
		}
		return config;
	}

	/**
	 * Turns the hotspot on or off: the old setWifiApEnabled, else startSoftAp/stopSoftAp; false on failure.
	 */
	public static boolean setWifiApEnabled(WifiManager wfm, boolean enabled, WifiConfiguration config) {
		try {
			// This is tried first. NoSuchMethodException falls through to the soft-AP calls; any
			// other failure returns false at once.
			Method method = wfm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(wfm, config, enabled);
		} catch (NoSuchMethodException e) {
			// gone since API 26
		} catch (Exception e) {
			DmLogger.error(TAG, "setWifiApEnabled(" + enabled + ") error", e);
			return false;
		}
		try {
			if (enabled) {
				Method method = wfm.getClass().getMethod("startSoftAp", WifiConfiguration.class);
				return (Boolean) method.invoke(wfm, config);
			} else {
				Method method = wfm.getClass().getMethod("stopSoftAp");
				return (Boolean) method.invoke(wfm);
			}
		} catch (Exception e) {
			DmLogger.error(TAG, (enabled ? "startSoftAp" : "stopSoftAp") + " error", e);
			return false;
		}
	}

	/**
	 * The hidden ConnectivityManager.isTetheringSupported(); true when it cannot be asked. From API 30 it waits for the
	 * tethering service (forever under Robolectric), and apps may not call it anyway: the default is answered there.
	 */
	public static boolean isTetheringSupported(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return true;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method method = cm.getClass().getMethod("isTetheringSupported");
			return (Boolean) method.invoke(cm);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Adds the group network (open when pass is empty) and connects to it; a static IP (gateway x.y.z.1) when staticIp is given.
	 */
	public static void connect(ScanResult target, WifiManager wfm, String ssid, String bssid, String pass, String staticIp) {
		// Old entries for this SSID or BSSID are removed first, so only the new configuration is
		// left.
		removeNetwork(wfm, ssid, bssid);

		WifiConfiguration config = new WifiConfiguration();
		// Station configurations take the SSID and passphrase in double quotes; quote() does not
		// quote text twice.
		config.SSID = quote(ssid);
		if (TextUtils.isEmpty(pass)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			// Stations join with WPA_PSK, while createApConfig uses WPA2_PSK for the hotspot.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = quote(pass);
		}

		if (staticIp != null) {
			Context context = AppConfig.getContext();
			String gateway = staticIp.substring(0, staticIp.lastIndexOf('.')) + ".1";
			// The static IP settings are written before the network is added.
			Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, 1);
			Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP, staticIp);
			Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, gateway);
			Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK, "255.255.255.0");
		}

		int networkId = wfm.addNetwork(config);
		// -1 means the network was refused; nothing is enabled or reconnected then.
		if (networkId == -1) {
			DmLogger.error(TAG, "connect: cannot add network " + ssid);
			return;
		}
		// true disables the other networks so the device joins this one; restoreNetwork enables
		// them again.
		wfm.enableNetwork(networkId, true);
		wfm.reconnect();
	}

	/**
	 * SSID without the surrounding quotes; null for a null info.
	 */
	public static String getSsid(WifiInfo wifiInfo) {
		if (wifiInfo == null) {
			return null;
		}
		String ssid = wifiInfo.getSSID();
		// Quotes are stripped only when both ends have one. An unquoted SSID comes back unchanged.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Forgets the configured networks with this SSID or BSSID.
	 */
	public static void removeNetwork(WifiManager wfm, String ssid, String bssid) {
		List<WifiConfiguration> configList = wfm.getConfiguredNetworks();
		if (configList == null) {
			return;
		}
		String quotedSsid = quote(ssid);
		for (WifiConfiguration config : configList) {
			// The SSID is compared in its quoted stored form and the BSSID ignoring case. A null
			// ssid or bssid matches nothing.
			if ((quotedSsid != null && quotedSsid.equals(config.SSID))
					|| (bssid != null && bssid.equalsIgnoreCase(config.BSSID))) {
				wfm.removeNetwork(config.networkId);
			}
		}
		// Persists the removals.
		wfm.saveConfiguration();
	}

	public static WifiConfiguration copyApConfiguration(WifiManager wfm, WifiConfiguration config) {
		return new WifiConfiguration(config);
	}

	/**
	 * Drops the group network (ssid/bssid may be null) and re-enables the other configured networks.
	 */
	public static void restoreNetwork(WifiManager wfm, String ssid, String bssid) {
		removeNetwork(wfm, ssid, bssid);
		List<WifiConfiguration> configList = wfm.getConfiguredNetworks();
		if (configList != null) {
			for (WifiConfiguration config : configList) {
				// false enables each network without forcing a connection to it.
				wfm.enableNetwork(config.networkId, false);
			}
		}
	}

	private static String quote(String s) {
		// null stays null, and text that already starts with a quote is returned unchanged, so
		// nothing is quoted twice.
		if (s == null || s.startsWith("\"")) {
			return s;
		}
		return "\"" + s + "\"";
	}
}
