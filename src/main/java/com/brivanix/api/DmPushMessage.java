/*
 * Holds one item to push to a peer as a scheme, a scheme-specific part and an extra string, plus
 * an optional size and timestamp, and converts it to and from a JSON object string. toString
 * writes the form that the String constructor reads back, so the three strings survive the round
 * trip, and so do size and timesnamp when they are positive.
 */
package com.brivanix.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DmPushMessage {
	public static final String SCHEME_APP = "app";
	public static final String SCHEME_AUDIO = "audio";
	public static final String SCHEME_VIDEO = "video";
	public static final String SCHEME_IMAGE = "image";
	public static final String SCHEME_DOODLE = "paint";
	public static final String SCHEME_APK = "apk";
	public static final String SCHEME_FILE = "folder";
	public static final String SCHEME_FILE_VIDEO = "folder_video";
	public static final String SCHEME_MESSAGE = "msg";
	private String scheme;
	private String ssp;
	private String extra;
	private long size;
	private long timesnamp;
	public DmPushMessage(String scheme, String ssp, String extra) {
		this.scheme = scheme;
		this.ssp = ssp;
		this.extra = extra;
		this.size = 0;
		this.timesnamp = 0;
	}
	
	/**
	 * Parses the JSON that toString produces, and optString turns missing string keys into empty
	 * strings. If the text is not valid JSON the exception is swallowed, so the object keeps null
	 * strings and zero numbers.
	 */
	public DmPushMessage(String value) {
		try {
			JSONObject json = new JSONObject(value);
			size = 0;
			scheme = json.optString("scheme");
			ssp = json.optString("ssp");
			extra = json.optString("extra");
			if (json.has("size")) {
				size = json.getLong("size");
			}
			if (json.has("timesnamp")) {
				timesnamp = json.getLong("timesnamp");
			}
		} catch (JSONException e) {
			return;
		}
	}
	
	public String getScheme() {
		return scheme;
	}
	public String getSchemeSpecificPart() {
		return ssp;
	}
	public String getExtra() {
		return extra;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getTimeSnamp() {
		return timesnamp;
	}
	
	public void setTimeSnamp(long timesnamp) {
		this.timesnamp = timesnamp;
	}
	
	@Override
	public String toString() {
		// "{'scheme':'value', 'ssp':'value', 'extra':'value'}"
		JSONObject json = new JSONObject();
			try {
				json.put("scheme", scheme);
				json.put("ssp", ssp);
				json.put("extra", extra);
				// Zero or negative size and timestamp are left out, so the String constructor
				// leaves them at 0 when it reads the text back.
				if (size > 0) {
					json.put("size", size);
				}
				if (timesnamp > 0) {
					json.put("timesnamp", timesnamp);
				}
			} catch (JSONException e) {
				// ignored.
			}
		return json.toString();
	}

	@Override
	public int hashCode() {
		// String.valueOf turns a null scheme into "null" and append does the same for a null ssp
		// or extra; for example "app", null, "x" hashes the string "appnullx".
		return new StringBuilder(String.valueOf(scheme)).append(ssp).append(extra).toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Only the three strings are compared here; size and timesnamp play no part, which matches
		// hashCode.
		boolean result = (o instanceof DmPushMessage);
		if (result) {
			DmPushMessage msg = (DmPushMessage) o;
			// a null field on this side matches any value
			if ((null == scheme || scheme.equals(msg.getScheme()))
					&& (null == ssp || ssp.equals(msg.getSchemeSpecificPart()))
					&& (null == extra || extra.equals(msg.getExtra()))) {
				// equals
			} else {
				result = false;
			}
		}
		return result;
	}
}
