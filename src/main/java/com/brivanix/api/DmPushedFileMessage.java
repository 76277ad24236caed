/*
 * Parses the JSON description of a file offered by a peer into fields, and maps its category and
 * subtype onto one of the int type codes above. The category strings it compares against are the
 * scheme constants of DmPushMessage.
 */
package com.brivanix.api;

import com.brivanix.sdk.common.transfer.DmTransferManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DmPushedFileMessage {
	
	public static final int APP = 0;
	public static final int AUDIO = 1;
	public static final int VIDEO = 2;
	public static final int IMAGE = 3;
	public static final int FILE = 4;
	public static final int FOLDER = 5;
	public static final int DOODLE = 6;
	protected String key;
	protected String urlStr;
	protected long size;
	protected String thumbUrl;
	protected String title;
	protected String category;
	protected String apkInfo;
	protected String subtype;
	protected String logKey;
	protected String owner;
	protected String extra;

	public DmPushedFileMessage(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// These defaults are set before any key is read. Because "url" is read with getString,
			// text without that key throws here and leaves size -1, category "", key "", subtype
			// "none" and the remaining fields null.
			size = -1;
			category = "";
			key = "";
			subtype = "none";
			urlStr = json.getString("url");
			if (json.has("size")) {
				size = json.getLong("size");
			}
			thumbUrl = json.optString("thumb_url");

			if (json.has("category")) {
				category = json.getString("category");
			}
			if (json.has("title")) {
				title = json.getString("title");
			}
			if (json.has("path")) {
				key = json.getString("path");
			}

			if (json.has("pkg_name")) {
				String packageName = json.optString("pkg_name");
				String version = json.optString("version");
				int versionCode = json.optInt("ver_code", -1);
				// The apk info is built only when pkg_name is present, and ver_code falls back to
				// -1 when it is absent.
				apkInfo = DmTransferManager.makeApkInfo(versionCode, version, packageName);
			}
			if (json.has("lKey")) {
				logKey = json.getString("lKey");
			}
			if (json.has("subtype")) {
				subtype = json.getString("subtype");
			}
			extra = json.optString("extra");
			owner = json.optString("owner");
		} catch (JSONException e) {
			
		}
	}
	
	public String getExtra() {
		return extra;
	}
	
	public int getFileType() {
		if (DmPushMessage.SCHEME_APP.equals(category)) {
			return APP;
		}
		if (DmPushMessage.SCHEME_AUDIO.equals(category)) {
			return AUDIO;
		}
		if (DmPushMessage.SCHEME_VIDEO.equals(category)) {
			return VIDEO;
		}
		if (DmPushMessage.SCHEME_IMAGE.equals(category)) {
			return IMAGE;
		}
		if (DmPushMessage.SCHEME_DOODLE.equals(category)) {
			return DOODLE;
		}
		// A "folder" category counts as FOLDER only when subtype is "dir"; any other subtype, and
		// any unmatched category, falls through to FILE.
		if (DmPushMessage.SCHEME_FILE.equals(category) && "dir".equals(subtype)) {
			return FOLDER;
		}
		return FILE;
	}
}
