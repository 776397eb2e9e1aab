/*
 * Checks that ReaderInputStream encodes a Reader to UTF-8 bytes whether it is read one byte at a
 * time, in chunks, or from a reader that hands over one char per call. It also checks that
 * StreamPumper copies and captures everything until end of stream, and that the encoded file
 * writer and reader use UTF-8.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import junit.framework.TestCase;

public class StreamsTest extends TestCase {
    /**
     * Builds 1000 chars where every seventh is é, which takes two UTF-8 bytes, and inserts a
     * surrogate pair at index 255 so that a four-byte sequence sits inside the text.
     */
    private static String longText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 1000; i++) {
            b.append(i % 7 == 0 ? '\u00e9' : (char) ('a' + i % 26));
        }
        return b.insert(255, "\ud83d\ude00").toString();
    }

    public void testReaderInputStreamReadsLongTextWholeByteAtATimeAndInChunks() throws IOException {
        String text = longText();
        InputStream in = new ReaderInputStream(new StringReader(text), "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        assertEquals(text, out.toString("UTF-8"));
        in = new ReaderInputStream(new StringReader(text), "UTF-8");
        out.reset();
        byte[] buf = new byte[100];
        // Reading at offset 7 with length 93 checks that the offset and count are honoured;
        // exactly n bytes are copied back from offset 7.
        for (int n = in.read(buf, 7, 93); n != -1; n = in.read(buf, 7, 93)) {
            out.write(buf, 7, n);
        }
        assertEquals(text, out.toString("UTF-8"));
    }

    public void testReaderInputStreamKeepsSurrogatePairsFromOneCharReads() throws IOException {
        // Each read returns at most one char, so the high and low surrogates arrive in separate
        // calls and must still be encoded as one four-byte character.
        Reader oneCharReads = new FilterReader(new StringReader("a\ud83d\ude00b")) {
            public int read(char[] c, int off, int len) throws IOException {
                return super.read(c, off, 1);
            }
        };
        InputStream in = new ReaderInputStream(oneCharReads, "UTF-8");
        byte[] buf = new byte[16];
        // One read into 16 bytes is expected to return all 6 bytes: 1 for "a", 4 for the emoji and
        // 1 for "b".
        assertEquals("a\ud83d\ude00b", new String(buf, 0, in.read(buf), "UTF-8"));
    }

    public void testStreamPumperCopiesAndCapturesWhatWasRead() throws Exception {
        byte[] data = longText().getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamPumper pumper = new StreamPumper(new ByteArrayInputStream(data), out, false);
        pumper.finish(5000);
        assertFalse(pumper.isAlive());
        assertEquals(data.length, out.size());
        // getOutput holds the bytes that were read, decoded here with the default charset.
        assertEquals(new String(data), pumper.getOutput());
    }

    public void testStreamPumperStopsAtEndOfStream() throws Exception {
        // available() claims 10 bytes while each read yields only one, so the pumper must stop on
        // -1 rather than trust available().
        InputStream shortReads = new ByteArrayInputStream("xxx".getBytes()) {
            public int available() {
                return 10;
            }
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, 1);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamPumper pumper = new StreamPumper(shortReads, out, false);
        pumper.join(5000);
        assertFalse(pumper.isAlive());
        assertEquals("xxx", out.toString());
        assertEquals("xxx", pumper.getOutput());
    }

    public void testEncodedFileWriterAndReaderUseUtf8() throws IOException {
        File f = File.createTempFile("encoded", ".txt");
        EncodedFileWriter w = new EncodedFileWriter(f.getPath());
        w.write("\u00e9\u4e2d");
        w.close();
        EncodedFileReader r = new EncodedFileReader(f.getPath());
        char[] buf = new char[4];
        // é takes 2 bytes and 中 takes 3, so the file is 5 bytes long whatever the platform charset
        // is.
        assertEquals("\u00e9\u4e2d:5", new String(buf, 0, r.read(buf)) + ":" + f.length());
        r.close();
        f.delete();
    }
}
