/*
 * Acts as a file visitor that passes every file ending in .xml, except the file named summary.xml,
 * to the analyzer. A file that fails analysis is printed and skipped, and the visitor reports
 * acceptance for every path so the walk can go on.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.util.FileVisitor;

import java.io.File;

class DiagnosticFileFilter implements FileVisitor {
    private final DiagnosticAnalyzer analyzer;

    /**
     * Index 0 is the excluded file name and index 1 the required suffix.
     */
    private static final String[] strings = {
            "summary.xml",
            ".xml", };

    DiagnosticFileFilter(DiagnosticAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    public boolean accept(File path) {
        // Matching uses the bare file name and is case-sensitive, so "a.XML" is skipped.
        if (path.getName().endsWith(DiagnosticFileFilter.strings[1])
                && !path.getName().equals(DiagnosticFileFilter.strings[0])) {
            // Any exception from one file is caught so one bad file cannot end the walk; the path
            // goes to standard output and the stack trace to standard error.
            try {
                this.analyzer.analyze(path);
            } catch (Exception e) {
                System.out.println(path);
                e.printStackTrace();
            }
        }
        // Returned for every path, whether it was analyzed, skipped or failed.
        return true;
    }
    // Everything below this line is obfuscation crap

    private static char[] scramble(String string) {
        // Hide literal strings from the bytecode
        char[] chars = string.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x4e;
        return chars;
    }

    private static String unscramble(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 0x5d; break;
                case 1: chars[i] ^= 0x6b; break;
                case 2: chars[i] ^= 0x4; break;
                case 3: chars[i] ^= 0x2b; break;
                default: chars[i] ^= 0x4e; break;
            }
        }
        return new String(chars).intern();
    }
}
