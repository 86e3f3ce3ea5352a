/*
 * Three static steps meant to be used in order: generateSecretKey builds the key, encryptMode
 * encrypts the bytes with it, and encodeBase64 turns the cipher bytes into text.
 */
package com.solralix.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 3DES encoding of the login's device-info
 * parameter. Cipher DESede/ECB/PKCS5Padding; the key is the UTF-8 bytes of the key string,
 * cut or zero-padded to 24 bytes; the result is Base64 without line breaks.
 */
public class DES3Utils {

	private static final String ALGORITHM = "DESede";

	public static Key generateSecretKey(String key) {
		// A key string of 10 UTF-8 bytes fills bytes 0 to 9 and leaves 10 to 23 zero; a 30-byte
		// string keeps only its first 24 bytes.
		byte[] keyBytes = new byte[24];
		byte[] src = key.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
		return new SecretKeySpec(keyBytes, ALGORITHM);
	}

	public static byte[] encryptMode(byte[] src, Key key) throws Exception {
		// A new Cipher is created on each call, so no cipher state is shared between calls.
		// Padding rounds the output up to a multiple of 8 bytes: 20 bytes in gives 24 out, and 16
		// bytes in also gives 24, because a full padding block is added.
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(src);
	}

	public static String encodeBase64(byte[] b) {
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}
}
