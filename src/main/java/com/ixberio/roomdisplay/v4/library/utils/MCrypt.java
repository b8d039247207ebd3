/*
 * Computes MD5 hex digests for the request checks and decrypts hex cipher text from the server.
 * md5 is static, but decrypt needs an instance.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The management server's hashing and cipher: md5 of the request values it checks, and the
 * decryption of the setting values it sends encrypted (AES/CBC with this project's key and IV,
 * the plain text zero-padded to the block size, the cipher text hex encoded).
 */
public class MCrypt {

	private static final String KEY = "rf4-settings-key";
	private static final String IV = "rf4-settings-iv0";

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
				// result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// A failure becomes an unchecked exception, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The plain bytes of a hex encoded cipher text, with the zero padding left on.
	 */
	public byte[] decrypt(String text) throws Exception {
		// Two hex characters make one byte: "0a1f" gives the bytes 10 and 31.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		// With NoPadding the input must be a whole number of 16-byte blocks or doFinal throws, and
		// the zero padding stays in the result.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
		return cipher.doFinal(data);
	}
}
