/* Stand-in for the maker's com.welrarix.io.ByteUtil, which cannot be had: only the members gframe calls. */
package com.welrarix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtil {
	/** Reads the stream to its end, at most maxLen bytes. */
	public static byte[] readBytes(InputStream is, int maxLen) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (out.size() < maxLen && (n = is.read(buf, 0, Math.min(buf.length, maxLen - out.size()))) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
