package com.ixberio.roomdisplay.v4.library.utils;

/**
 * SKELETON: md5 and the decryption of server values.
 */
public class MCrypt {

	public static String md5(String text) {
		return text;
	}

	public byte[] decrypt(String text) throws Exception {
		throw new UnsupportedOperationException();
	}
}
