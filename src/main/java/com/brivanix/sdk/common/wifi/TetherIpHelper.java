/*
 * Finds this device's IPv4 address on Wi-Fi and works out the tethering host's address from it,
 * unless AppConfig supplies a server IP, which then takes precedence. In client mode the address
 * comes from WifiManager. With the hotspot on, or without connection info, network interfaces are
 * scanned and filtered by name through isWifiInterfaceName. The name tables are shared static
 * lists that buildWifiInterfaceTable fills and must fill first: until then no interface name
 * matches and the scan yields null. Each further call to it appends duplicate entries.
 */
package com.brivanix.sdk.common.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TetherIpHelper {
	private static final String TAG = TetherIpHelper.class.getSimpleName();

	private static WifiManager wifiManager;

	/**
	 * Upstream interface patterns from framework resources. A match counts only when the name's
	 * first three characters start an entry of knownIfaces.
	 */
	public static List<String> clientRegexes = new ArrayList<String>();
	/**
	 * Prefix list matched with startsWith, so "eth" accepts eth0, eth1 and so on.
	 */
	private static List<String> knownIfaces = new ArrayList<String>();
	/**
	 * Hotspot interface patterns, each matched against the whole name.
	 */
	public static List<String> hostRegexes = new ArrayList<String>();
	/**
	 * Hotspot prefixes, checked before knownIfaces.
	 */
	private static List<String> listedIfaces = new ArrayList<String>();

	/**
	 * Returns the Wi-Fi client IP as dotted text or, when the hotspot is on, the first IPv4
	 * address found on a Wi-Fi interface. Returns null when neither gives one.
	 */
	public synchronized static String getLocalIp() {
		// Created lazily from AppConfig's context. While no context is set it stays null, which
		// sends control to the interface scan.
		if (wifiManager == null) {
			Context ctx = AppConfig.getContext();
			if (ctx != null) {
			wifiManager = (WifiManager) ctx.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			}
		}

		if (wifiManager != null && wifiManager.getConnectionInfo() != null
				&& !WifiUtils.isWifiApEnabled(AppConfig.getContext())) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				int ip = wifiManager.getConnectionInfo().getIpAddress();
				// An address of 0 means no IP yet; the method then returns null without scanning
				// interfaces.
				if (ip != 0) {
					return Formatter.formatIpAddress(wifiManager
							.getConnectionInfo().getIpAddress());
				}
			}
		} else {
			// This fallback is returned only when listing interfaces throws SocketException; other
			// exceptions end in null.
			String s = "192.168.43.1";

			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en != null
						&& en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();

					if (!isWifiInterfaceName(intf.getName())) {
						continue;
					}

					final Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses();
					if (enumIpAddr == null) {
						continue;
					}
					while (enumIpAddr.hasMoreElements()) {
						final InetAddress inetAddress = enumIpAddr
								.nextElement();
						// Loopback and multicast addresses are skipped. The regex keeps
						// dotted-quad IPv4 text, so IPv6 addresses are passed over.
						if (inetAddress.isLoopbackAddress()
								|| inetAddress.isMulticastAddress()) {
							continue;
						}

						if (inetAddress.getHostAddress() == null) {
							continue;
						}

						if (inetAddress.getHostAddress().matches(
								"\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")) {
							return inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException ex) {
				return s;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * Null when no local IP is found; otherwise the configured server IP, or the local address
	 * with its last octet set to 1.
	 */
	public synchronized static String getTetherHostIp() {
		String localIpStr = getLocalIp();

		if (localIpStr == null) {
			return null;
		}

		return deriveTetherHostIpFromLocalIp(localIpStr);
	}

	/**
	 * Checks in order: rejected names (empty, or containing "dummy"), then prefixes from
	 * listedIfaces and knownIfaces, then full-name hostRegexes, then clientRegexes gated by
	 * knownIfaces.
	 */
	private static boolean isWifiInterfaceName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}

		if (name.contains("dummy")) {
			return false;
		}

		// Interfaces listed manually
		for (String iface : listedIfaces) {
			if (name.startsWith(iface)) {
				return true;
			}
		}

		// Identify known hotspot interfaces
		for (String iface : knownIfaces) {
			if (name.startsWith(iface)) {
				return true;
			}
		}

		// Identify tethering host interface name by name patterns (derived from
		// Android framework source)
		for (String regex : hostRegexes) {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(name);
			if (m.matches()) {
				return true;
			}
		}

		// Identify tethering client interface name by name patterns (derived
		// from Android framework source)
		for (String regex : clientRegexes) {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(name);
			if (m.matches()) {
				String nameStart = name.substring(0, 3);
				for (String iface : knownIfaces) {
					if (iface.startsWith(nameStart)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns true for any non-empty address other than 0.0.0.0. Both branches below set true, so
	 * the configured server IP does not change the answer.
	 */
	public synchronized static boolean isIpAddrTetherSubnet(String ipAddr) {
		boolean b = false;

		final String prefixLabel = "isIpAddrTetherSubnet";
		String prefix = prefixLabel + "(ip=" + ipAddr + ")";

		if (ipAddr == null || ipAddr.length() == 0 || ipAddr.equals("0.0.0.0")) {
			return b;
		}

		String tetherHostIp = null;

		tetherHostIp = AppConfig.getServerIp();
		// Any valid address is treated as part of the tether subnet
		if (tetherHostIp != null && tetherHostIp.length() > 0) {
			b = true;
		} else {
			b = true;
		}

		return b;
	}

	public synchronized static boolean isIpAddrTetherHost(String ipAddr) {
		boolean b = false;
		final String prefixLabel = "isIpAddrTetherHost";
		String prefix = prefixLabel + "(ip=" + ipAddr + ")";

		if (ipAddr == null || ipAddr.length() == 0) {
			return b;
		}

		String tetherHostIp = null;

		tetherHostIp = AppConfig.getServerIp();
		if (tetherHostIp != null && tetherHostIp.length() > 0) {
			b = ipAddr.equals(tetherHostIp);
		} else {
			if (isIpAddrTetherSubnet(ipAddr)) {
				if (ipAddr.endsWith(".1")) {
					b = true;
				}
			}
		}

		return b;
	}

	public static synchronized String deriveTetherHostIpFromLocalIp(
			String localIp) {
		String tetherHostIp = null;
		final String prefixLabel = "deriveTetherHostIpFromLocalIp";
		String prefix = prefixLabel + "(ip=" + localIp + ")";

		if (localIp == null || localIp.length() == 0) {
			return tetherHostIp;
		}

		tetherHostIp = AppConfig.getServerIp();
		if (tetherHostIp == null || tetherHostIp.length() <= 0) {
			// Identify gateway server address by substituting device IP lowest
			// byte with 1
			final String splitRegex = "\\.";
			String[] strings = localIp.split(splitRegex);

			if (strings.length == 4) {
				tetherHostIp = strings[0]
						+ "." + strings[1]
						+ "." + strings[2] + ".1";
			}
		}

		return tetherHostIp;
	}


	// Tethered host interface name patterns, read from the framework resources
	public static void buildWifiInterfaceTable(Context context) {
	    // The resource IDs come from static fields, so the instance passed to get is ignored. If
	    // the lookup fails, the regex lists may stay empty or partial, but the fixed prefixes
	    // below are still added. A null context adds nothing.
	    if (context != null) {
			try {
				Class<?> arrayResClass = Class.forName("com.android.internal.R$array");
				Object o = arrayResClass.newInstance();
				Field hostRegexField = arrayResClass.getField("config_tether_wifi_regexs");
				String[] hostRegexs = context.getResources().getStringArray(Integer.parseInt(hostRegexField.get(o).toString()));
				for (String hostRegex:hostRegexs) {
					DmLogger.debug(TAG, "WiFi Host Pattern:" + hostRegex);
					hostRegexes.add(hostRegex);
				}

				Field clientRegexField = arrayResClass.getField("config_tether_upstream_regexs");
				String[] clientRegexs = context.getResources().getStringArray(Integer.parseInt(clientRegexField.get(o).toString()));
				for (String clientRegex:clientRegexs) {
					DmLogger.debug(TAG, "WiFi Client Pattern:" + clientRegex);
					clientRegexes.add(clientRegex);
				}
			} catch (Exception e) {
				DmLogger.error(TAG, "buildWifiInterfaceTable error:" + e.toString());
			}

			knownIfaces.add("eth");
			knownIfaces.add("wlan0");
			knownIfaces.add("tiwlan0");
			knownIfaces.add("mlan0");

			listedIfaces.add("wl0.1");
			listedIfaces.add("tiap0");
			listedIfaces.add("tiwlan0");
			listedIfaces.add("uap0");
			listedIfaces.add("wlan1");
	    }
	}

}
