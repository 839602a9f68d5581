/* Stand-in for the maker's com.welrarix.util.MD5Helper, which cannot be had: only the members gframe calls. */
package com.welrarix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {
	/** The MD5 of the text in hex, cut into four parts of eight characters. */
	public static String[] getMD5Array(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			String[] parts = new String[4];
			for (int i = 0; i < 4; i++) {
				parts[i] = hex.substring(i * 8, i * 8 + 8);
			}
			return parts;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
