package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.FileFilter;

class SuffixFileFilter implements FileFilter {

    private static String suffix = ".acov";

    /**
     * Accepts directories and files whose name ends with the suffix.
     *
     * @param f the file to test.
     * @return true if the file name ends with the suffix, or if the file is a directory.
     */
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(suffix);
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 111;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 15;
            case 1:
                yield 101;
            case 2:
                yield 17;
            case 3:
                yield 10;
            default:
                yield 111;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
