/*
 * Accepts directories and any path ending in ".class"; it is used to pick the class files to
 * remove from the instrumented directory.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.FileFilter;

class InstrumentedFileFilter implements FileFilter {

    private static String suffix = ".class";

    public InstrumentedFileFilter() {
    }

    public boolean accept(File f) {
        // The test runs on the whole path string and is case-sensitive, so "A.CLASS" is rejected;
        // directories pass whatever their name.
        return f.isDirectory() || f.toString().endsWith(suffix);
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 5;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 82;
            case 1:
                yield 60;
            case 2:
                yield 66;
            case 3:
                yield 25;
            default:
                yield 5;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
