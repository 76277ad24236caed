package com.brivanix.sdk.common.codec;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Avatar bitmap as text: PNG in Base64 (NO_WRAP); BitmapUtils.decodeAvatar reads it back.
 */
public class AvatarCodec {
	public static String encode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the text on one line and matches the flag that decodeAvatar reads with.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
