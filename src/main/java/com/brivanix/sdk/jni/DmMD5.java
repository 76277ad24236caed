package com.brivanix.sdk.jni;

import org.bouncycastle.crypto.digests.MD5Digest;

/** MD5 whose running state can be saved and restored, so that a resumed download goes on with its digest. */
public class DmMD5 {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private MD5Digest digest = new MD5Digest();

	/** Restores a state returned by {@link #update(byte[], int, int)}; starts afresh when it is null or not such a state. */
	public void init(byte[] state) {
		try {
			// An unreadable state, including null, falls back to a fresh digest.
			digest = new MD5Digest(state);
		} catch (RuntimeException e) {
			digest = new MD5Digest();
		}
	}

	public void reset() {
		digest.reset();
	}

	public byte[] update(byte[] data) {
		return update(data, 0, data.length);
	}

	/** Adds the data and returns the serialized state. */
	public byte[] update(byte[] data, int off, int len) {
		digest.update(data, off, len);
		// The state after every update lets a caller save it with the bytes written and resume at
		// exactly that point.
		return digest.getEncodedState();
	}

	public byte[] digest() {
		byte[] out = new byte[digest.getDigestSize()];
		// doFinal also resets the digest, so a second call gives the digest of empty input.
		digest.doFinal(out, 0);
		return out;
	}

	public static String byteHEX(byte[] bytes) {
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops sign extension: (byte)0xF0 >> 4 is -1, and & 15 makes
			// it "F". Uppercase, high nibble first, so 0x3A gives "3A".
			text[i * 2] = HEX[(bytes[i] >> 4) & 15];
			text[i * 2 + 1] = HEX[bytes[i] & 15];
		}
		return new String(text);
	}
}
