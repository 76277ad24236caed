/*
 * Describes one incoming file download, built from a DmPushedFileMessage or a JSON object, and
 * converts it to a ContentValues row or a JSON object. The caller sets the destination folder with
 * setPath before calling check or toContentValues, because both read localPath. setAutoStart and
 * setPriority decide between pending status and waiting for user confirmation. When a title or
 * owner is missing, both constructors derive it from the URL through NetworkUtil. doListener hands
 * a result and Uri to the optional NewTaskListener.
 */
package com.brivanix.api;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.model.NetworkUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DmDownloadTask {

	public interface NewTaskListener {
		void newTaskResult(long result, Uri uri);
	}

	public DmDownloadTask(DmPushedFileMessage msg) {
		// netWork is 0 for message-built tasks, so check requires them to have an owner.
		netWork = 0;
		size = msg.size;
		category = msg.category;
		key = msg.key;
		subtype = msg.subtype;
		urlStr = msg.urlStr;
		thumbUrl = msg.thumbUrl;
		title = msg.title;
		apkInfo = msg.apkInfo;
		logKey = msg.logKey;
		extra = msg.extra;

		if (title == null) {
			title = NetworkUtil.getFileNameFromUrl(urlStr);
		}

		owner = msg.owner;
		if (owner == null) {
			owner = NetworkUtil.getOwnerFromUrl(urlStr);
		}
	}

	protected long size;
	protected String category;
	protected String key;
	protected String subtype;
	protected String urlStr;
	protected String thumbUrl;
	protected String title;
	protected int netWork;
	protected String localPath;
	protected String thumbPath;
	protected String extra;
	protected String owner;
	private NewTaskListener listener;
	protected String apkInfo;
	protected boolean autoStart = true;
	protected boolean noWait;

	protected String logKey;
	protected String fileName;

	protected String nick;

	/**
	 * Missing keys fall back to defaults: network 0, size 0, subtype "none", an empty URL, and a
	 * logKey taken from the current time in milliseconds.
	 */
	public DmDownloadTask(JSONObject json) {
		netWork = json.optInt("network", 0);
		size = json.optLong("size", 0);
		category = json.optString("category", "");
		subtype = json.optString("subtype", "none");
		urlStr = json.optString("url", "");
		thumbUrl = json.optString("thumb_url", "");
		key = json.optString("path");
		apkInfo = json.optString("pkg_name");
		logKey = json.optString("lKey", System.currentTimeMillis() + "");

		if (json.has("title")) {
			title = json.optString("title");
		} else {
			title = NetworkUtil.getFileNameFromUrl(urlStr);
		}
		if (json.has("owner")) {
			owner = json.optString("owner");
		} else {
			owner = NetworkUtil.getOwnerFromUrl(urlStr);
		}
		// fileName is trimmed only when it is non-empty. toContentValues uses it only after
		// isWithinFolder confirms that it stays inside localPath.
		if (json.has("fileName")) {
			fileName = json.optString("fileName");
			if (!TextUtils.isEmpty(fileName)) {
				fileName = fileName.trim();
			}
		}
		if (json.has("name")) {
			nick = json.optString("name");
		}
	}

	public void setListener(NewTaskListener listener) {
		this.listener = listener;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setThumbPath(String path) {
		thumbPath = path;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setPath(String path) {
		localPath = path;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setPriority(boolean noWait) {
		this.noWait = noWait;
	}
	
	public boolean getPriority()
	{
		return noWait;
	}

	public String getOwner() {
		return owner;
	}

	public int getNetwork() {
		return netWork;
	}

	/**
	 * Passes only with a localPath that is, or can be created as, a directory, plus a URL, and for
	 * network 0 also an owner. It creates a missing folder as a side effect, and it fails when a
	 * regular file already occupies localPath.
	 */
	public boolean check() {
		if (localPath == null) {
			return false;
		}

		File file = new File(localPath);
		if (file.exists()) {
			if (!file.isDirectory()) {
				return false;
			}
		} else {
			file.mkdirs();
		}

		if (urlStr == null) {
			return false;
		}

		if (netWork == 0 && owner == null) {
			return false;
		}

		return true;
	}

	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("category", category);
		contentValues.put("url", urlStr);
		contentValues.put("thumb", thumbUrl);
		if (extra != null) {
			contentValues.put("json", extra);
		}
		contentValues.put("totalbytes", size);
		// For networks that DmTransferManager.isZapyaNetwork accepts, the key is stored and the
		// destination is the folder plus the file name taken from the URL. For other networks,
		// fileName is used only if it resolves inside localPath; otherwise the destination is the
		// folder followed by a separator.
		if (DmTransferManager.isZapyaNetwork(netWork)) {
			contentValues.put("_key", key);
			String title = NetworkUtil.getFileNameFromUrl(urlStr);
			String dest = localPath + File.separator + title;
			contentValues.put("path", dest);
		} else {
			if (!TextUtils.isEmpty(fileName) && isWithinFolder(localPath, fileName)) {
				String dest = localPath + File.separator + fileName;
				contentValues.put("path", dest);
			} else {
				String dest = localPath + File.separator;
				contentValues.put("path", dest);
			}
		}
		// thumbcache can be written twice: first from urlStr here, then overwritten further down
		// from thumbUrl when both thumbUrl and thumbPath are set.
		if (!TextUtils.isEmpty(thumbPath)) {
			String thumbcache = NetworkUtil.getThumbCachePath(urlStr, thumbPath);
			contentValues.put("thumbcache", thumbcache);
		} else {
			contentValues.put("thumbcache", "");
		}

		contentValues.put("title", title);
		contentValues.put("net", netWork);

		if (!TextUtils.isEmpty(apkInfo)) {
			contentValues.put("apkinfo", apkInfo);
		}
		if (owner != null) {
			contentValues.put("device", owner);
		}

		// Both branches write the same file-sequence fields; only isdir differs.
		if (subtype.equals("dir")) {
			contentValues.put("isdir", 1);
			contentValues.put("fileseq", "|1");
			contentValues.put("fileseq_totalbytes", 0);
			contentValues.put("fileseq_currentbytes", 0);
		} else {
			contentValues.put("isdir", 0);
			contentValues.put("fileseq", "|1");
			contentValues.put("fileseq_totalbytes", 0);
			contentValues.put("fileseq_currentbytes", 0);
		}
		// noWait alone also forces pending status and later adds high priority. With autoStart and
		// noWait both false, the status is waiting for user confirmation.
		if (autoStart || noWait) {
			contentValues.put("status", DmTransferManager.STATUS_PENDING);
		} else {
			contentValues.put("status", DmTransferManager.STATUS_WAITING_USER_CONFIRM);
		}

		contentValues.put("logkey", logKey!=null ? logKey : System.currentTimeMillis() + "");

		if (thumbUrl != null && thumbPath != null) {
			String dest = NetworkUtil.getThumbCachePath(thumbUrl, thumbPath);
			contentValues.put("thumbcache", dest);
		}
		if (noWait) {
			contentValues.put("priority", DmTransferManager.PRIORITY_HIGH);
		}

		if (nick != null) {
			contentValues.put("name", nick);
		}

		return contentValues;
	}

	/**
	 * Mirrors toContentValues but leaves out logkey and name, and it does not use fileName. On a
	 * JSONException it returns the fields added up to that point.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("category", category);
			json.put("url", urlStr);
			json.put("thumb", thumbUrl);
			if (extra != null) {
				json.put("json", extra);
			}
			json.put("totalbytes", size);
			if (DmTransferManager.isZapyaNetwork(netWork)) {
				json.put("_key", key);
				String title = NetworkUtil.getFileNameFromUrl(urlStr);
				String dest = localPath + File.separator + title;
				json.put("path", dest);
			} else {
				String dest = localPath + File.separator;
				json.put("path", dest);
			}
			if (!TextUtils.isEmpty(thumbPath)) {
				String thumbcache = NetworkUtil.getThumbCachePath(urlStr, thumbPath);
				json.put("thumbcache", thumbcache);
			} else {
				json.put("thumbcache", "");
			}
			json.put("title", title);
			json.put("net", netWork);
			if (!TextUtils.isEmpty(apkInfo)) {
				json.put("apkinfo", apkInfo);
			}
			if (owner != null) {
				json.put("device", owner);
			}
			if (subtype.equals("dir")) {
				json.put("isdir", 1);
				json.put("fileseq", "|1");
				json.put("fileseq_totalbytes", 0);
				json.put("fileseq_currentbytes", 0);
			} else {
				json.put("isdir", 0);
				json.put("fileseq", "|1");
				json.put("fileseq_totalbytes", 0);
				json.put("fileseq_currentbytes", 0);
			}
			if (autoStart || noWait) {
				json.put("status", DmTransferManager.STATUS_PENDING);
			} else {
				json.put("status", DmTransferManager.STATUS_WAITING_USER_CONFIRM);
			}
			if (thumbUrl != null && thumbPath != null) {
				String dest = NetworkUtil.getThumbCachePath(thumbUrl, thumbPath);
				json.put("thumbcache", dest);
			}
			if (noWait) {
				json.put("priority", DmTransferManager.PRIORITY_HIGH);
			}
		} catch (JSONException e) {

		}

		return json;
	}

	/**
	 * Canonicalises both paths, which resolves ".." segments and links, and then requires the
	 * destination to start with base plus a separator. For example, base /d with name ../x
	 * resolves to /x, which does not start with /d/, so the result is false. A null base or an
	 * IOException also returns false.
	 */
	private static boolean isWithinFolder(String base, String name) {
		if (base == null) {
			return false;
		}
		try {
			String basePath = new File(base).getCanonicalPath();
			String destPath = new File(base, name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return destPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void doListener(long result, Uri uri) {
		if (listener != null) {
			listener.newTaskResult(result, uri);
		}
	}
}
