/*
 * Deletes the entries that InstrumentedFileFilter accepts from CoverageManager's instrumented
 * class directory, or creates that directory when it does not exist. A null directory makes the
 * call do nothing.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.util.FileUtils;

import java.io.File;

public class InstrumentedDirCleaner {

    public static void clearInstrumentedClasses() {
        File classDir = CoverageManager.getInstrumentedClassDir();
        if (classDir != null) {
            if (classDir.exists()) {

                // The filter also accepts directories, so they appear in this list too;
                // File.delete removes a directory only when it is empty.
                File[] instrumentedFiles = FileUtils.listFiles(classDir, new InstrumentedFileFilter(), true);
                for (int i = 0; i < instrumentedFiles.length; i++) {
                    File instrumentedFile = instrumentedFiles[i];
                    // A failed delete is ignored, so leftover files cause no error.
                    instrumentedFile.delete();
                }
            } else {
                // mkdirs also creates any missing parents, and its result is not checked.
                classDir.mkdirs();
            }
        }
    }

    public static final String OUTPUT_DIR = "instrumented";
    public static final String BACKUP_DIR = "instrumented.bak";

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
                yield 118;
            case 1:
                yield 98;
            case 2:
                yield 64;
            case 3:
                yield 32;
            default:
                yield 125;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
