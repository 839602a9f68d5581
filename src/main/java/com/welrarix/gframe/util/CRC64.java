package com.welrarix.gframe.util;

import java.nio.charset.StandardCharsets;

/**
 * CRC-64 (ECMA-182 polynomial) of a text's UTF-8 bytes, used as a numeric id.
 */
public class CRC64 {
	private static final long POLY = 0x42F0E1EBA9EA3693L;
	private static final long[] TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long crc = (long) i << 56;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000000000000000L) != 0 ? (crc << 1) ^ POLY : crc << 1;
			}
			TABLE[i] = crc;
		}
	}

	public long getcrc64id(String text) {
		long crc = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			crc = TABLE[(int) ((crc >>> 56) ^ b) & 0xff] ^ (crc << 8);
		}
		return crc;
	}
}
