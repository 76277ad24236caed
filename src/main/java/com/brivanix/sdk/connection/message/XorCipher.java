/*
 * Scrambles and restores byte arrays in place with a repeating key built from DmLoader.keyBytes
 * and a one-byte seed. After each full pass over the key, the key is XORed again with a running
 * seed. The running seed is derived from the plain bytes, so encrypt and decrypt must start from
 * the same seed.
 */
package com.brivanix.sdk.connection.message;

import com.brivanix.sdk.jni.DmLoader;

public class XorCipher {
	
	/**
	 * Changes the given array in place and returns that same array.
	 */
	public static byte[] xorWithSeed(byte[] key, byte seed) {
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (key[i] ^ seed);
		}
		return key;
	}
	
	public static byte[] encrypt(byte[] data, int startIndex, byte seed) {
		
		// Works on a copy so DmLoader.keyBytes itself is never altered.
		byte[] key = new byte[DmLoader.keyBytes.length];
		System.arraycopy(DmLoader.keyBytes, 0, key, 0, DmLoader.keyBytes.length);
		key = xorWithSeed(key, seed);
		int keyPos = 0;
		
		// the seed is chained over the plain bytes and re-keys after each full key round
		for (int i = startIndex; i < data.length; i++) {
			seed = (byte)(data[i] ^ seed);			
			data[i] = (byte)(data[i] ^ key[keyPos]);
			keyPos++;
			if (keyPos == key.length) {
				key = xorWithSeed(key, seed);
				keyPos = 0;
			}
		}
		
		return data;
	}
	
	public static byte[] decrypt(byte[] data, byte seed) {
		
		byte[] key = new byte[DmLoader.keyBytes.length];
		System.arraycopy(DmLoader.keyBytes, 0, key, 0, DmLoader.keyBytes.length);
		key = xorWithSeed(key, seed);
		int keyPos = 0;
		
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)(data[i] ^ key[keyPos]);
			// The seed is updated from the restored plain byte, after XORing, so the key schedule
			// matches encrypt's.
			seed = (byte)(data[i] ^ seed);
			keyPos++;
			if (keyPos == key.length) {
				key = xorWithSeed(key, seed);
				keyPos = 0;
			}
		}
		
		return data;
	}

}
