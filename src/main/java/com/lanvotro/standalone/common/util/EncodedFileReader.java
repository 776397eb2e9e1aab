/*
 * Opens a file, path or descriptor as a character reader that always decodes bytes as UTF-8 rather
 * than with the platform default.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class EncodedFileReader extends InputStreamReader {
    public EncodedFileReader(String fileName)
        throws FileNotFoundException, UnsupportedEncodingException {
        // The stream is opened first, so a missing or unreadable file surfaces as
        // FileNotFoundException.
        super(new FileInputStream(fileName), charset);
    }

    public EncodedFileReader(File file)
    throws FileNotFoundException, UnsupportedEncodingException {
    super(new FileInputStream(file), charset);
	}

	/**
	 * Static initialization runs before any constructor, so this is set even though it is declared
	 * below them.
	 */
	private static String charset = "UTF-8";

    public EncodedFileReader(FileDescriptor fdesc) throws UnsupportedEncodingException {
        super(new FileInputStream(fdesc), charset);
    }

    private static char[] toCharsForDecode(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 44;
        }
        return chars;
    }

    private static String decodeToString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= i % 5 == 0 ? 65 : i % 5 == 1 ? 49 : i % 5 == 2 ? 78 : i % 5 == 3 ? 58 : 44;
        }
        return new String(chars).intern();
    }
}
