/*
 * Checks for an .apk extension case-insensitively and hashes at most the first 128 KiB of a file.
 */
package com.brivanix.sdk.common.util;

import com.brivanix.sdk.jni.DmMD5;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	private static final int HEAD_SIZE = 131072;

	public static boolean isApkFile(String path) {
		return path != null && path.toLowerCase().endsWith(".apk");
	}

	/** Hex MD5 of the head (first 128 KiB) of the file; null when it cannot be read. */
	public static String hashFile(String path) {
		DmMD5 md5 = new DmMD5();
		byte[] buff = new byte[HEAD_SIZE];
		int total = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			int n;
			// read may return fewer bytes than asked, so the loop fills the buffer until 131072
			// bytes or end of file. A shorter file is hashed whole, and an empty one gives the MD5
			// of no bytes.
			while (total < HEAD_SIZE && (n = in.read(buff, total, HEAD_SIZE - total)) > 0) {
				total += n;
			}
			md5.update(buff, 0, total);
			return DmMD5.byteHEX(md5.digest());
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
