/*
 * Registers a file with CoverageManager, creates it, stamps it with the given time, and then
 * stores the time the file system actually kept.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.util.ThrowableUtils;

import java.io.File;
import java.security.PrivilegedAction;

class TimestampFileAction implements PrivilegedAction {

    private final File file;
    private final long timestamp;
    private static String logPrefix = "Could not record the coverage start time: ";

    TimestampFileAction(final File file, final long timestamp) {
        this.file = file;
        this.timestamp = timestamp;
    }

    public Object run() {
        try {
            // The file is registered first, so it stays set even if creating or stamping it later
            // fails.
            CoverageManager.setCoverageFile(this.file);
            // createNewFile does nothing when the file already exists, so a reused file is simply
            // restamped.
            this.file.createNewFile();
            this.file.setLastModified(this.timestamp);
            // The time is read back because file systems may round it, for example to whole
            // seconds, so the stored value matches later reads of the file.
            CoverageManager.setLastTimestamp(this.file.lastModified());
        } catch (Exception e) {
            // Any exception, including a security exception, is logged with its stack trace and
            // swallowed.
            LoggingConfig.getErrorLogger().warning(logPrefix + ThrowableUtils.toStackTraceString(e));
        }
        return null;
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 119;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 71;
            case 1:
                yield 62;
            case 2:
                yield 111;
            case 3:
                yield 29;
            default:
                yield 119;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
