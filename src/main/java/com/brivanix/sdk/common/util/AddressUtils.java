package com.brivanix.sdk.common.util;

/** IPv4 helpers; an address as an int is big-endian (first octet in the high byte), as in MessageHeader. */
public class AddressUtils {

	public static String intToIp(int ip) {
		// The >>> shift keeps the sign bit from spreading: -1062731775 prints as 192.168.0.1.
		return ((ip >>> 24) & 255) + "." + ((ip >>> 16) & 255) + "." + ((ip >>> 8) & 255) + "." + (ip & 255);
	}

	/** Returns 0 for text that is not a dotted IPv4 address. */
	public static int ipToInt(String ip) {
		// The regex guarantees that parseInt sees only 1 to 3 digits. Octets over 255 are refused
		// below.
		if (ip == null || !ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
			return 0;
		}
		int result = 0;
		for (String part : ip.split("\\.")) {
			int octet = Integer.parseInt(part);
			if (octet > 255) {
				return 0;
			}
			result = (result << 8) | octet;
		}
		return result;
	}

	/** A dotted IPv4 address other than 0.0.0.0. */
	public static boolean isValidIpAddress(String ip) {
		return ipToInt(ip) != 0;
	}
}
