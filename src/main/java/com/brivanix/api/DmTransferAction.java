/*
 * Supplies the key names and flag values used for transfer extras, plus download and upload action
 * names that are derived from the app's package name.
 */
package com.brivanix.api;

import android.content.Context;
import android.text.TextUtils;

public class DmTransferAction {
	public static final String TRANSFER_EXTRA_STATUS = "status";
	public static final String TRANSFER_EXTRA_PATH = "path";
	public static final String TRANSFER_EXTRA_CATEGORY = "category";
	public static final String TRANSFER_EXTRA_SUBCONTENT = "subc";
	public static final String TRANSFER_EXTRA_SUBCONTENT_ID = "subc_id";
	public static final String TRANSFER_EXTRA_DEVICE = "device";
	public static final String TRANSFER_EXTRA_APKINFO = "apk_info";
	public static final String TRANSFER_EXTRA_FLAG = "flag";
	public static final int FLAG_START = 0;
	public static final int FLAG_END = 1;
	/**
	 * Stays empty until init runs, so any code that reads it earlier sees "".
	 */
	public static String TRANSFER_DOWNLOAD_ACTION = "";
	public static String TRANSFER_UPLOAD_ACTION = "";
	public static final String TRANSFER_EXTRA_ID = "id";
	public static final String TRANSFER_EXTRA_TIME = "time";
	
	static protected void init(Context context) {
		// Only the first call, made while these names are empty, fills in both names, and later
		// calls keep them. For a package "com.example.app" the download action becomes
		// "com.example.app.action.download".
		if (TextUtils.isEmpty(TRANSFER_DOWNLOAD_ACTION)) {
			TRANSFER_DOWNLOAD_ACTION = context.getPackageName() + ".action.download";
			TRANSFER_UPLOAD_ACTION = context.getPackageName() + ".action.upload";
		}
	}
}
