/*
 * Turns bytes into text and back at six bits per character, with no padding. encode feeds each
 * byte into a bit buffer and emits a character for every full six bits. decode feeds six bits per
 * character and emits a byte for every full eight. Example: the byte 0xFF encodes to "-w" (indices
 * 63 and 48), and "-w" decodes back to the single byte 0xFF.
 */
package com.brivanix.sdk.common.codec;

import java.io.ByteArrayOutputStream;

/**
 * SSID-safe text for user ids: unpadded Base64 in SsidCodec's alphabet (A-Z a-z 0-9 + -).
 */
public class UserIdCodec {
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-"
			.toCharArray();

	private static final byte[] reverseAlphabet = new byte[128];

	static {
		for (int i = 0; i < alphabet.length; i++) {
			reverseAlphabet[alphabet[i]] = (byte) i;
		}
	}

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length * 4 + 2) / 3);
		int value = 0;
		int bits = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
			bits += 8;
			while (bits >= 6) {
				bits -= 6;
				sb.append(alphabet[(value >> bits) & 63]);
			}
			value &= (1 << bits) - 1;
		}
		// Leftover bits go into the high end of one last character, and decode drops those
		// trailing bits again.
		if (bits > 0) {
			sb.append(alphabet[(value << (6 - bits)) & 63]);
		}
		return sb.toString();
	}

	public static byte[] decode(char[] chars) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length * 3 / 4);
		int value = 0;
		int bits = 0;
		for (char c : chars) {
			// A character outside the alphabet, including any at or above 128, decodes as index 0,
			// the same as 'A'.
			value = (value << 6) | (c < reverseAlphabet.length ? reverseAlphabet[c] : 0);
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((value >> bits) & 0xFF);
				value &= (1 << bits) - 1;
			}
		}
		return out.toByteArray();
	}
}
