/*
 * Creates the marker file in the coverage directory when it is absent, and otherwise sets its
 * modification time to now, so the timestamp records the latest run of the action; it always
 * returns null.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

class CreateOrTouchFileAction implements PrivilegedAction {

    /**
     * Ends in ".acov", the suffix SuffixFileFilter accepts.
     */
    private static String markerName = "-master-.acov";

    public Object run() {
        File marker = new File(CoverageManager.getCoverageDir(), markerName);
        if (!marker.exists()) {
            try {
                marker.createNewFile();
            } catch (IOException e) {
                // A creation failure is logged, not thrown, so run still returns normally.
                CoverageManager.logException(e);
            }
        } else {
            // The boolean result of setLastModified is ignored.
            marker.setLastModified(System.currentTimeMillis());
        }
        return null;
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 125;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 84;
            case 1:
                yield 110;
            case 2:
                yield 34;
            case 3:
                yield 43;
            default:
                yield 125;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
