/*
 * Appends one line per test result to log/testrun.log in UTF-8, through a single shared instance
 * created lazily on first use. Each line holds the result code, a tab, and the test's class name
 * and test name joined with a dot. Every line is flushed at once, so entries written before an
 * abrupt exit are kept.
 */
package com.lanvotro.standalone.common.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import junit.framework.TestCase;

public class TestRunLog {

    public TestRunLog(Writer writer) {
        this.writer = new PrintWriter(writer);
    }

    private PrintWriter writer;
    

    public static final File logFile = new File("log/testrun.log");
    public static final String encoding = "UTF-8";
    
    public static void writeEntry(int result, TestCase test) throws FileNotFoundException, UnsupportedEncodingException {
        // Locking on the static logFile object serializes writers within this JVM. It also covers
        // the lazy creation in getInstance, which has no lock of its own.
        synchronized (logFile) {
            getInstance().write(result, test);    
        }
    }
    
    public static TestRunLog getInstance() throws FileNotFoundException, UnsupportedEncodingException {
        if (instance == null) {
            instance = new TestRunLog(openWriter());
        }
        return instance;
    }
    
    /**
     * Opens the log file for appending, creating its parent directories first.
     */
    private static OutputStreamWriter openWriter() throws FileNotFoundException, UnsupportedEncodingException {
        // The result of mkdirs is ignored; if the directory still cannot be made, the
        // FileOutputStream constructor fails with FileNotFoundException.
        logFile.getParentFile().mkdirs();
        // true opens the file in append mode, so entries from earlier runs are kept.
        FileOutputStream out = new FileOutputStream(logFile, true);
        return new OutputStreamWriter(out, encoding);
    }
    
    public void write(int result, TestCase test) {
        // E.g. result 0 for test testLoad of class FooTest writes "0", a tab, then
        // "FooTest.testLoad". PrintWriter does not throw on I/O errors; it only sets its error
        // flag.
        writer.println(result + "\t" + test.getClass().getName() + "." + test.getName());
        writer.flush();
    }
    
    public void close() {
        writer.close();
    }

    private static TestRunLog instance;

    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x1c;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
