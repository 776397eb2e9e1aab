package com.lanvotro.common.util;

import com.lanvotro.standalone.common.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOUtility {

	private IOUtility() {
	}

	/**
	 * Copies all bytes of <code>in</code> to <code>out</code>, then closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			FileUtils.copy(in, out);
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
}
