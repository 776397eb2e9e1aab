/*
 * Opens a file, path or descriptor as a character writer that always encodes as UTF-8 rather than
 * with the platform default.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes files in a fixed encoding.
 */
public class EncodedFileWriter extends OutputStreamWriter {
	
	/**
	 * The encoder buffers written characters, so flush or close is needed before the file holds
	 * everything written.
	 */
	private static String charset = "UTF-8";

	/**
	 * Without append the file is created or truncated. The two-argument forms write at the end
	 * when append is true.
	 */
	public EncodedFileWriter(String fileName) throws IOException {
		super(new FileOutputStream(fileName), charset);
	}

	public EncodedFileWriter(String fileName, boolean append) throws IOException {
		super(new FileOutputStream(fileName, append), charset);
	}

	public EncodedFileWriter(File file) throws IOException {
		super(new FileOutputStream(file), charset);
	}

	public EncodedFileWriter(File file, boolean append) throws IOException {
		super(new FileOutputStream(file, append), charset);
	}

	/**
	 * Wraps an already open descriptor, so no file is opened here.
	 */
	public EncodedFileWriter(FileDescriptor fd) throws UnsupportedEncodingException {
		super(new FileOutputStream(fd), charset);
	}

	private static char[] toCharsForDecode(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 50;
		return chars;
	}

	private static String decodeToString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= i % 5 == 0 ? 14 : i % 5 == 1 ? 18 : i % 5 == 2 ? 62 : i % 5 == 3 ? 78 : 50;
		return new String(chars).intern();
	}
}
