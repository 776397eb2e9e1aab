/*
 * A FileFilter that rejects files whose name ends with the ".lck" suffix and accepts every other
 * file.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileFilter;

class SuffixExcludingFilter implements FileFilter {

    private final ArchiveBundler owner;
    private static String suffix = ".lck";

    SuffixExcludingFilter(ArchiveBundler archiveBundler) {
        owner = archiveBundler;
    }

    public boolean accept(File pathName) {
        // Only the last name component is tested, case-sensitively, so "a.LCK" is accepted.
        return !pathName.getName().endsWith(suffix);
    }

    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    private static String decode(char[] input) {
        char[] chars = input;
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) switch (i % 5) {
                case 1: yield 67;
                case 2: yield 61;
                case 3: yield 42;
                case 4: yield 88;
                default: yield 95;
            };
        }
        return new String(chars).intern();
    }

}
