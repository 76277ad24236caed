/*
 * Encodes a hotspot's identity into a Wi-Fi network name of at most 32 bytes and parses such names
 * back into an SsidInfo. buildSsid picks one of two layouts. When no server port is configured it
 * uses a hex layout (type 1, prefixes D, I, d, i). When a port is set it uses a checksummed header
 * of eight base-64 characters followed by the user ID (type 2). Both layouts take the MAC from
 * AppConfig or the Wi-Fi adapter and the subnet from the stored IP address. For reading,
 * decodeSsidInfo checks the header and fills in type, prefix and, for type 2, group, offset and
 * clear flag; parseSsid then passes that partial SsidInfo to the parser for its type.
 */
package com.brivanix.sdk.common.wifi;

import android.content.Context;
import android.text.TextUtils;

import com.brivanix.sdk.core.ApiPreferences;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.util.MacValidator;
import com.brivanix.sdk.common.codec.UserIdCodec;

public class SsidCodec {
	/**
	 * Indexed in step with groupValues: a type-2 name whose first character matches typeCodes[i],
	 * ignoring case, gets group groupValues[i]. buildSsidWithPort always writes 'a', which matches
	 * "A" and so gives group 0, and the codes from B onward map to -1.
	 */
	public static final String[] typeCodes = new String[] { "W",
			"A",
			"M", "L", "B", "O", "N", "X", "Y", "Z" };

	public static final int[] groupValues = new int[] { 1, 0, 2, 3, -1, -1,
			-1, -1, -1, -1 };

	/**
	 * These 64 symbols are the standard base-64 set except that index 63 is '-' rather than '/'.
	 * Each character of a type-2 header carries 6 bits through this table.
	 */
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-"
			.toCharArray();

	/**
	 * Maps an ASCII character back to its index. Entries for characters outside the alphabet stay
	 * 0, so they decode the same as 'A'.
	 */
	private static byte[] reverseAlphabet = new byte[128];

	static {
		for (int i = 0; i < base64Alphabet.length; i++) {
			reverseAlphabet[base64Alphabet[i]] = (byte) i;
		}
	}

	private static char toBase64Char(int v) {
		return base64Alphabet[v & 63];
	}

	/**
	 * Characters at or above 128 would index past the table, so they return 0 like any unmapped
	 * character.
	 */
	private static int fromBase64Char(char c) {
		if (c >= reverseAlphabet.length) {
			return 0;
		}
		return reverseAlphabet[c];
	}

	public static int getMaxSsidBytes() {
		return 24;
	}

	/**
	 * Writes size digits, least significant first, 6 bits each. For example, 2068523 with size 4
	 * gives the digits 43, 0, 57, 7, written as "rA5H".
	 */
	private static void appendBase64Digits(int value, int size, StringBuffer sb) {
		for (int i = 0; i < size; i++) {
			int val = value >> 6 * i;
			char c = base64Alphabet[val & 63];
			sb.append(c);
		}
	}

	/**
	 * Adds the bytes into a signed byte, so the sum wraps modulo 256, then keeps its low 6 bits.
	 * For "AB", 65 + 66 = 131, and 131 & 63 = 3 gives 'D'.
	 */
	private static char computeChecksumChar(String s) {
		byte[] b = s.getBytes();
		// for ASCII, the actual Unicode value is the same as the code
		byte checkSum = 0;
		for (byte tmp : b) {
			checkSum += tmp;
		}
		return toBase64Char(checkSum & 63);
	}

	/**
	 * A server port of 0 selects the type-1 layout; any other value selects the type-2 layout,
	 * which also carries the port.
	 */
	public static String buildSsid(String nickName, boolean clearSSID) {
		String ssid;
		if (AppConfig.getServerPort() == 0) {
			ssid = buildDerivedSsid(AppConfig.getContext(), nickName, clearSSID);
		} else {
			ssid = buildSsidWithPort(AppConfig.getContext(), nickName, clearSSID, AppConfig.getServerPort());
		}

		return ssid;
	}

	/**
	 * Produces 'a', a checksum character, one character of MAC bits, four characters of subnet and
	 * port, one flag character, and up to 24 bytes of user ID, so the result stays within 32
	 * bytes.
	 */
	private static String buildSsidWithPort(Context context, String nickName, boolean clearSSID, int hotspotPort) {
		String ssidUserId;

		if (clearSSID) {
			// plain text and allow any characters
			ssidUserId = " - ";
			// Clear names keep at most 21 characters after the " - " marker. The byte loop below
			// trims further when multi-byte characters push the total past 24.
			if (nickName.length() > getMaxSsidBytes() - " - ".length()) {
				ssidUserId += nickName.substring(0, getMaxSsidBytes() - " - ".length());
			} else {
				ssidUserId += nickName;
			}
			// limit to 24 bytes
			while (ssidUserId.getBytes().length > getMaxSsidBytes()) {
				ssidUserId = ssidUserId.substring(0, ssidUserId.length() - 1);
			}
		} else {
			// Encoded names start from at most 18 characters and lose one character at a time
			// until UserIdCodec's output fits in 24 bytes.
			if (nickName.length() > 18) {
				nickName = nickName.substring(0, 18);
			}
			ssidUserId = UserIdCodec.encode(nickName.getBytes());
			// limit to 24 bytes
			while (ssidUserId.getBytes().length > getMaxSsidBytes()) {
				nickName = nickName.substring(0, nickName.length() - 1);
				ssidUserId = UserIdCodec.encode(nickName.getBytes());
			}
		}

		String ipAddr = null;
		ApiPreferences settings = new ApiPreferences(context);
		ipAddr = settings.getIpAddress();
		int subnetId = 255;
		if (!TextUtils.isEmpty(ipAddr) && ipAddr.startsWith("192.168.")) {
			String[] ips = ipAddr.split("\\.");
			subnetId = Integer.parseInt(ips[2]);
		}
		int hid = 255;
		StringBuffer sbBuffer = new StringBuffer();

		String devId = AppConfig.getDeviceMac();
		if (devId == null) {
			devId = WifiUtils.getNormalizedWifiMac(context);
		}

		// The last two hex digits of the MAC give the host byte; it stays 255 when no MAC is
		// known.
		if (devId != null && devId.length() > 1) {
			String last2 = devId.substring(devId.length() - 2);
			hid = Integer.valueOf(last2, 16);
		}

		// Only the low 6 bits survive toBase64Char. A MAC ending in A7 (167) is sent as index 39,
		// 'n', and parses back as hexAddr "27".
		sbBuffer.append(toBase64Char(hid));
		// Insert subnetId and port value after the host byte

		subnetId = (subnetId | (hotspotPort << 8));

		// The subnet sits in the low 8 bits and the port above it, with four digits holding 24
		// bits in all. Subnet 43 with port 8080 gives 43 + 8080 * 256 = 2068523.
		appendBase64Digits(subnetId, 4, sbBuffer);

		// Bit 5 set ('g') marks a clear name and 0 ('A') an encoded one. The low 3 bits, read back
		// as userIdOffset, are 0 in both cases.
		if (clearSSID) {
			sbBuffer.append(toBase64Char(1 << 5));
		} else {
			sbBuffer.append(toBase64Char(0));
		}
		sbBuffer.append(ssidUserId);

		String workingSSID = sbBuffer.toString();

		// Compute SSID checksum over the rest and insert it at pos 0
		sbBuffer.insert(0, computeChecksumChar(workingSSID));
		// The leading 'a' lands at index 0, which puts the checksum at index 1 and the MAC
		// character at index 2, the positions that decodeSsidInfo and parseTypeTwoSsid read.
		return "a" + sbBuffer.toString();

	}

	private static String buildDerivedSsid(Context context, String nickName, boolean isClearSsidEnabled) {
		String ssid = null;

		if (nickName == null) {
			return ssid;
		}

		String userId = UserIdCodec.encode(nickName.getBytes());
		String prefix = "D";
		if (isClearSsidEnabled) {
			userId = " - " + nickName;
			prefix = "I";
		}

		StringBuilder builder = new StringBuilder();
		// user id: up to 26 bytes

		int maxLen = 32 - (prefix.length() + 4 + 1);
		// The budget is 32 less one prefix letter, four hex characters and one extra byte. The
		// user ID loses trailing characters until it fits.
		while (userId.getBytes().length > maxLen) {
			userId = userId.substring(0, userId.length() - 1);
		}

		String hid = "FF";
		String deviceId = "FF";
		String devId = AppConfig.getDeviceMac();

		if (devId == null) {
			devId = WifiUtils.getNormalizedWifiMac(context);
		}

		// With a MAC such as AABBCCDDEEFF, hid becomes "EE" and deviceId "FF". A MAC that is
		// missing or shorter than four characters leaves both at "FF".
		if (devId != null && devId.length() >= 4) {
			deviceId = devId.substring(devId.length() - 2);
			hid = devId.substring(devId.length() - 4, devId.length() - 2);
		}

		String ipAddr = null;
		ApiPreferences settings = new ApiPreferences(context);
		ipAddr = settings.getIpAddress();
		if (!TextUtils.isEmpty(ipAddr) && ipAddr.startsWith("192.168.")) {
			if (isClearSsidEnabled) {
				prefix = "i";
			} else {
				prefix = "d";
			}

			// get subnet id and convert to HEX
			hid = formatIpSegmentHex(ipAddr);
		}

		prefix += hid + deviceId + userId;
		String s = String.format("%s", prefix);
		builder.append(s);
		ssid = builder.toString();

		return ssid;
	}

	private static int getIpSegment(String ipAddr, int seg) {
		String segments[] = ipAddr.split("\\.");
		return Integer.parseInt(segments[seg]);
	}
	private static String formatIpSegmentHex(String ipAddr) {
		return String.format("%02X", getIpSegment(ipAddr, 2));
	}

	/**
	 * True only when the name is non-empty and passes decodeSsidInfo's header and checksum checks.
	 */
	public static boolean isEncodedSsid(String ssidArg) {
		boolean b = ssidArg != null && ssidArg.length() != 0
				&& decodeSsidInfo(ssidArg) != null;

		return b;
	}

	/**
	 * Returns null when the header does not decode; otherwise completes the SsidInfo that
	 * decodeSsidInfo started, choosing the parser by its type.
	 */
	public static SsidInfo parseSsid(String ssidArg) {
		SsidInfo info = null;

		info = decodeSsidInfo(ssidArg);
		if (info != null) {
			if (info.type == 1) {
				info = parseTypeOneSsid(ssidArg, info);
			} else {
				info = parseTypeTwoSsid(ssidArg, info);
			}
		}
		return info;
	}

	/**
	 * Holds the parse result. decodeSsidInfo sets prefix, userIdOffset and clearSsid, which the
	 * parsers only read; the public fields are the output.
	 */
	public static class SsidInfo {
		protected String prefix;

		protected int userIdOffset; // offset of user ID after the 8 char header

		protected boolean clearSsid; // true if can read original ID from SSID

		public int type; // 1 for old or 2 for new format

		public String hexAddr; // Hex format

		public int subnet; // gateway subnet id

		public int port; // tether host port

		public String userId;

		/**
		 * For type 1, a -W-, -M- or -L- marker gives 1 to 3, and no marker gives 0. For type 2,
		 * the value comes from groupValues, where -1 marks the codes from B onward.
		 */
		public int group; // user group ID

		/**
		 * For type 1, set by an upper-case group marker. For type 2, set when the prefix letter is
		 * upper case, so names from buildSsidWithPort read false.
		 */
		public boolean flagged;

	}

	private static SsidInfo parseTypeOneSsid(String ssidArg, SsidInfo info) {
		String userId = ssidArg;

		if (ssidArg.startsWith("\"")) {
			ssidArg = ssidArg.substring(1, ssidArg.length() - 1);
		}

		String flagAndId = ssidArg;

		if ("D".equals(info.prefix) || "d".equals(info.prefix)) {
			userId = ssidArg.substring(5);
			String encoded = userId;

			flagAndId = new String(UserIdCodec.decode(userId.toCharArray()));
			info.userId = encoded;
		} else if ("I".equals(info.prefix) || "i".equals(info.prefix)) {
			flagAndId = ssidArg.substring(5);
			if (flagAndId.startsWith(" - ")
					&& flagAndId.length() > " - ".length()) {
				flagAndId = flagAndId.substring(" - ".length());
			}
		}

		// Upper-case prefixes carry four MAC hex characters and no subnet (-1). Lower-case ones
		// carry the subnet in characters 1 and 2, so "d2BFF…" gives subnet 43 and hexAddr "FF".
		if ("I".equals(info.prefix) || "D".equals(info.prefix)) {
			info.hexAddr = ssidArg.substring(1, 5);
			info.subnet = -1;
		} else {
			info.hexAddr = ssidArg.substring(3, 5);
			info.subnet = Integer.parseInt(ssidArg.substring(1, 3), 16);
		}

		// A three-character marker sets group and flag and is cut from the user ID; upper case
		// means flagged. Without a marker, the whole decoded or clear text becomes the user ID
		// with group 0, replacing the value stored for D and d names.
		if (flagAndId.startsWith("-W-")) {
			info.flagged = true;
			info.group = 1;
		} else if (flagAndId.startsWith("-w-")) {
			info.flagged = false;
			info.group = 1;
		} else if (flagAndId.startsWith("-M-")) {
			info.flagged = true;
			info.group = 2;
		} else if (flagAndId.startsWith("-m-")) {
			info.flagged = false;
			info.group = 2;
		} else if (flagAndId.startsWith("-L-")) {
			info.flagged = true;
			info.group = 3;
		} else if (flagAndId.startsWith("-l-")) {
			info.flagged = false;
			info.group = 3;
		} else {
			info.userId = flagAndId;
			info.group = 0;
		}

		if (info.group != 0) {
			info.userId = flagAndId.substring(3);
		}

		return info;
	}

	/**
	 * Reads the fields back from the positions buildSsidWithPort wrote them to: the user ID from
	 * index 8 plus userIdOffset, subnet and port from indexes 3 to 6, and the MAC character from
	 * index 2.
	 */
	private static SsidInfo parseTypeTwoSsid(String ssidArg, SsidInfo info) {

		char prefixChar = info.prefix.charAt(0);
		if (prefixChar >= 'A' && prefixChar <= 'Z') {
			info.flagged = true;
		}

		final String origSsidString = ssidArg;

		if (origSsidString.startsWith("\"")) {
			ssidArg = ssidArg.substring(1, ssidArg.length() - 1);
		}

		if (!info.clearSsid) {
			String userIdEncoded = ssidArg.substring(info.userIdOffset + 8);
			info.userId = new String(UserIdCodec.decode(userIdEncoded
					.toCharArray()));
		} else {
			String userIdStr = ssidArg.substring(info.userIdOffset + 8);
			if (userIdStr.startsWith(" - ") && userIdStr.length() > " - ".length()) {
				userIdStr = userIdStr.substring(" - ".length());
			}
			info.userId = userIdStr;
		}

		// Index 6 holds the most significant digit because appendBase64Digits writes least
		// significant first. "rA5H" rebuilds 2068523, giving subnet 43 and port 8080.
		int subnetIdAndPort = fromBase64Char(ssidArg.charAt(6));
		subnetIdAndPort = (subnetIdAndPort << 6)
				| fromBase64Char(ssidArg.charAt(5));

		subnetIdAndPort = (subnetIdAndPort << 6)
				| fromBase64Char(ssidArg.charAt(4));

		subnetIdAndPort = (subnetIdAndPort << 6)
				| fromBase64Char(ssidArg.charAt(3));

		info.subnet = subnetIdAndPort & 0xFF;

		info.port = subnetIdAndPort >> 8;

		// Only the 6 bits that were sent come back, so values run from 0 to 63 and print as one or
		// two hex digits.
		info.hexAddr = Integer.toHexString(fromBase64Char(ssidArg.charAt(2)));

		// pad single hex digits to two characters
		if (info.hexAddr.length() % 2 != 0) {
			info.hexAddr = "0" + info.hexAddr;
		}

		return info;
	}

	/**
	 * Runs the header checks for both formats and returns null on any mismatch, leaving field
	 * parsing to parseSsid.
	 */
	private static SsidInfo decodeSsidInfo(String ssidArg) {
		SsidInfo info = null;

		if (ssidArg == null) {
			return info;
		} else if (ssidArg.length() == 0) {
			return info;
		}

		if (ssidArg.startsWith("\"")) {
			ssidArg = ssidArg.substring(1, ssidArg.length() - 1);
		}

		if (ssidArg.length() < 5) {
			return info;
		}
		String prefix = ssidArg.substring(0, 1);
		// Type 1 is accepted when characters 1 to 4 pass MacValidator; any exception during that
		// check leaves the result null.
		if (prefix.equalsIgnoreCase("D") || prefix.equalsIgnoreCase("I")) {
			// Ignore type and port information in derived SSID
			try {
				String hexAddr = ssidArg.substring(1, 5);
				if (MacValidator.isValid(hexAddr)) {
					info = new SsidInfo();
					info.type = 1;
					info.prefix = prefix;
				}
			} catch (Exception e) {
			}
			return info;
		}

		// Type-2 names need the full eight-character header.
		if (ssidArg.length() < 8) {
			return info;
		}

		for (int i = 0; i < typeCodes.length; i++) {
			String typeCode = typeCodes[i];
			// The first matching code decides the outcome: a checksum mismatch ends the search
			// with null. A letter that matches no code also yields null.
			if (typeCode.equalsIgnoreCase(prefix)) {
				String checkedText = ssidArg.substring(2);
				char checkSum = computeChecksumChar(checkedText);
				char refValue = ssidArg.charAt(1);
				if (checkSum == refValue) {
					int hByte = fromBase64Char(ssidArg.charAt(7));
					info = new SsidInfo();
					info.type = 2;
					info.group = groupValues[i];
					info.prefix = prefix;
					// Character 7 carries the user-ID offset in its low 3 bits and the clear-name
					// flag in bit 5. 'g' (32) gives offset 0 and a clear name.
					info.userIdOffset = hByte & 7;
					if ((hByte & (1 << 5)) == (1 << 5)) {
						info.clearSsid = true;
					} else {
						info.clearSsid = false;
					}
					// The offset must leave the start of the user ID inside the name, because
					// parseTypeTwoSsid takes a substring from that point.
					if (info.userIdOffset + 8 <= ssidArg.length()) {
						return info;
					}
					return null;
				} else {
					info = null;
					break;
				}
			}
		}
		return info;
	}
}
