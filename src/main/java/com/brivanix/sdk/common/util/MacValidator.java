package com.brivanix.sdk.common.util;

public class MacValidator {
	/**
	 * True when the text is made of hex digits only (a piece of a MAC address).
	 */
	public static boolean isValid(String hex) {
		// Empty text fails the +, and separators such as ':' are rejected.
		return hex != null && hex.matches("[0-9A-Fa-f]+");
	}
}
