/*
 * Selects files whose name starts with "hs_err_pid" and ends with ".log"; ArchiveBundler passes it
 * to listFiles on the parent of its root directory, so matching sibling files are added to the
 * archive.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileFilter;

class PrefixSuffixFilter implements FileFilter {
    private final ArchiveBundler owner;

    PrefixSuffixFilter(ArchiveBundler owner) {
        this.owner = owner;
    }

    /**
     * Only the bare name is tested, not the path, and both tests are case-sensitive, so
     * "HS_ERR_PID1.LOG" is rejected; files and directories are treated alike.
     */
    public boolean accept(File file) {
        return file.getName().endsWith(strings[1])
                && file.getName().startsWith(strings[0]);
    }

    private static String[] strings = new String[]
            {
                    "hs_err_pid",
                    ".log"
            };

    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x38);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) ("\u0016_\u0016~8".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
