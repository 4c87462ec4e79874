/*
 * Turns a string into the lowercase hex form of its MD5 digest, which the message store uses to
 * fingerprint push payloads.
 */
package com.fenvolin.lib.push;

import android.text.TextUtils;

import java.security.MessageDigest;

class Md5Util {
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Null or empty input gives "". If digesting throws, the input comes back unchanged. Bytes
	 * come from the platform default charset.
	 */
	public static String md5(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(content.getBytes());
			byte[] md = mdInst.digest();
			return new String(toHex(md));
		} catch (Exception e) {
			return content;
		}
	}

	/**
	 * Writes two chars per byte, high nibble first, so a 16-byte digest gives 32 chars. Masking
	 * with 0xf0 before the unsigned shift keeps sign bits out, so byte 0xA5 gives 'a','5'.
	 */
	private static char[] toHex(byte[] bytes) {
		final int nbytes = bytes.length;
		char[] result = new char[2 * nbytes];

		int j = 0;
		for (int i = 0; i < nbytes; i++) {
			result[j++] = HEX_DIGITS[(bytes[i] & 0xf0) >>> 4];
			result[j++] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return result;
	}
}
