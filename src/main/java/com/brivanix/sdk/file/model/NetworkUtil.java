package com.brivanix.sdk.file.model;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.jni.DmMD5;
import com.brivanix.sdk.user.client.DmUserHandle;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL, network, storage and cursor helpers of the transfer code. A peer URL names the owner's device id as its host:
 * http://&lt;device id&gt;:9876/media/db/fetch/&lt;category&gt;/&lt;id&gt;/&lt;title&gt;
 */
public class NetworkUtil {

	public static class StorageException extends Exception {
		public int mStatus;
		public String mMessage;

		public StorageException(int status, String message) {
			super(message);
			mStatus = status;
			mMessage = message;
		}
	}

	/** Last path segment, URL-decoded. */
	public static String getFileNameFromUrl(String url) {
		// Splitting the encoded path keeps an escaped '/' inside the name. The segment is decoded
		// only afterwards, so "a%20b.mp3" gives "a b.mp3".
		String path = Uri.parse(url).getEncodedPath();
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			// A malformed escape returns the raw segment.
			return name;
		}
	}

	public static String getOwnerFromUrl(String url) {
		return Uri.parse(url).getHost();
	}

	public static String getThumbCachePath(String url, String dir) {
		DmMD5 md5 = new DmMD5();
		md5.update(url.getBytes());
		// The cache file name is the uppercase hex MD5 of the URL, 32 characters.
		return dir + File.separator + DmMD5.byteHEX(md5.digest());
	}

	/** Type of the active network, null when there is none. */
	public static Integer getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? ni.getType() : null;
	}

	/**
	 * 1 Wi-Fi, 2 mobile, 3 peer (network 0); -1 no network, -2 Wi-Fi required but not there, -3 peer unreachable.
	 */
	public static int resolveNetworkType(int network, String device, Context context) {
		if (DmTransferManager.isZapyaNetwork(network)) {
			// A null device is not checked and counts as reachable.
			return device == null || isDeviceReachable(device) ? 3 : -3;
		}
		Integer type = getNetworkType(context);
		// For a non-peer network, an active Wi-Fi connection always gives 1, whatever network asks
		// for.
		if (type != null && type == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (network == DmTransferManager.NETWORK_WIFI) {
			return -2;
		}
		// Any active network that is not Wi-Fi counts as mobile.
		return type != null ? 2 : -1;
	}

	/** Puts the owner's IP and HTTP port in place of the device id; unchanged for an unknown user. */
	public static String convertZapyaUrl(String url) {
		Uri uri = Uri.parse(url);
		DmUserHandle user = DmZapyaApiProxy.getInstance().findUserByImei(uri.getHost());
		if (user == null) {
			return url;
		}
		int port = user.getHttpPort() != 0 ? user.getHttpPort() : uri.getPort();
		// -1 means the URL has no port, so the authority is the bare IP.
		String authority = port != -1 ? user.getIpAddr() + ":" + port : user.getIpAddr();
		return uri.buildUpon().encodedAuthority(authority).build().toString();
	}

	public static boolean isDeviceReachable(String device) {
		return DmZapyaApiProxy.getInstance().findUserByImei(device) != null;
	}

	public static boolean shouldLowerPriority() {
		return false;
	}

	/** The server takes the device id from "id=" up to the next space. */
	public static String getUserAgent() {
		return "ZapyaDownloadManager id=" + AppConfig.getHostAddress() + " Android";
	}

	/** False only for a path on external storage that is not mounted. */
	public static boolean isMounted(String path) {
		// A prefix test: paths outside external storage always count as mounted.
		return !path.startsWith(Environment.getExternalStorageDirectory().getPath())
				|| Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the volume that holds the path (or its nearest existing parent). */
	public static long getAvailableBytes(String path) {
		File file = new File(path).getAbsoluteFile();
		// Climbs to the nearest existing ancestor, because getUsableSpace gives 0 for a path that
		// does not exist yet.
		while (!file.exists() && file.getParentFile() != null) {
			file = file.getParentFile();
		}
		return file.getUsableSpace();
	}

	public static void checkSpace(long size, String path) throws StorageException {
		if (!isMounted(path)) {
			// Status 1 marks unmounted media. The space check uses the transfer manager's status.
			throw new StorageException(1, "external media not mounted");
		}
		if (getAvailableBytes(path) < size) {
			throw new StorageException(DmTransferManager.STATUS_INSUFFICIENT_SPACE_ERROR, "insufficient space");
		}
	}

	/**
	 * A path not ending in '/' is the full target. Otherwise the name comes from Content-Disposition, Content-Location
	 * or the URL, in that directory, with "-n" added when the name is taken.
	 */
	public static String resolveFileName(Context context, String url, String path, String contentDisposition,
			String contentLocation, String mimeType, String category) throws StorageException {
		if (!path.endsWith(File.separator)) {
			return path;
		}
		if (!isMounted(path)) {
			throw new StorageException(1, "external media not mounted");
		}
		String name = null;
		if (contentDisposition != null) {
			// Takes the first filename= value up to a quote or semicolon. The filename*= form does
			// not match this pattern.
			Matcher m = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE)
					.matcher(contentDisposition);
			if (m.find()) {
				name = m.group(1).trim();
			}
		}
		if (name == null && contentLocation != null) {
			name = getFileNameFromUrl(contentLocation);
		}
		if (name == null || name.length() == 0) {
			name = getFileNameFromUrl(url);
		}
		if (name != null) {
			// Drops any directory part so the file stays in path: "a/b.txt" gives "b.txt".
			name = name.substring(name.lastIndexOf('/') + 1);
		}
		if (name == null || name.length() == 0) {
			name = "downloadfile";
		}
		String base = name;
		String extension = "";
		int idx = name.lastIndexOf('.');
		// idx > 0 keeps a leading-dot name like ".nomedia" whole, with no extension.
		if (idx > 0) {
			base = name.substring(0, idx);
			extension = name.substring(idx);
		}
		String fileName = path + name;
		// A name counts as taken if the file or its ".dm" partial exists: "song.mp3" then gives
		// "song-1.mp3", then "song-2.mp3".
		for (int num = 1; new File(fileName).exists() || new File(fileName + ".dm").exists(); num++) {
			fileName = path + base + "-" + num + extension;
		}
		return fileName;
	}

	/** The ids as comma-joined lists of at most max ids each. */
	public static String[] splitIdList(Set<Long> ids, int max) {
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Long id : ids) {
			// Five ids with max 2 give "1,2", "3,4", "5", in the set's iteration order. An empty
			// set gives an empty array.
			if (count == max) {
				parts.add(sb.toString());
				sb.setLength(0);
				count = 0;
			}
			if (count > 0) {
				sb.append(',');
			}
			sb.append(id);
			count++;
		}
		if (count > 0) {
			parts.add(sb.toString());
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static boolean isFileExisting(String path) {
		return new File(path).exists();
	}

	public static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// A missing column gives 0 or null instead of throwing.
		return index >= 0 ? cursor.getInt(index) : 0;
	}

	public static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index >= 0 ? cursor.getLong(index) : 0;
	}

	public static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index >= 0 ? cursor.getString(index) : null;
	}

	public static byte[] getBlob(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index >= 0 ? cursor.getBlob(index) : null;
	}
}
