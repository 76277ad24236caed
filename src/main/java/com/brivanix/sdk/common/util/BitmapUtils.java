package com.brivanix.sdk.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {
	/**
	 * Bitmap of an avatar made by AvatarCodec.encode; null on failure.
	 */
	public static Bitmap decodeAvatar(String avatar) {
		try {
			// Bad Base64 throws and yields null. Bytes that are not an image make decodeByteArray
			// return null.
			byte[] data = Base64.decode(avatar, Base64.NO_WRAP);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
