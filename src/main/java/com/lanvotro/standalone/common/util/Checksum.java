package com.lanvotro.standalone.common.util;

import java.util.zip.Adler32;

/**
 * Computes a checksum of a byte array.
 */
public class Checksum {

	public long compute(byte[] bytes) {
		Adler32 adler = new Adler32();
		adler.update(bytes, 0, bytes.length);
		return adler.getValue();
	}
}
