/*
 * Tests StackTraceParser.parse, which turns a source label and raw trace text into a StackTrace
 * holding the exception type, one message per exception and the frames of all exceptions. It
 * covers messages over several lines, a cause, frames with module or loader prefixes, frames with
 * no line or location, other header forms, and refusal of text without frames.
 */
package com.lanvotro.standalone.common.stacktrace;

import java.util.List;

import junit.framework.TestCase;

public class StackTraceParserTest extends TestCase {

    /**
     * Header message runs over two lines; the cause adds three frames to the first two, and the
     * "... 2 more" line is not a frame, so 5 frames in all.
     */
    static final String TRACE = "Exception in thread \"main\" java.lang.IllegalStateException: outer\n"
        + "second line\n"
        + "\tat a.b.Main.run(Main.java:12)\n"
        + "\tat java.base/java.lang.Thread.run(Thread.java:829)\n"
        + "Caused by: java.io.IOException: inner\n"
        + "\tat a.b.Io.read(Io.java)\n"
        + "\tat a.b.Io.native0(Native Method)\n"
        + "\tat a.b.Gen.call(Unknown Source)\n"
        + "\t... 2 more\n";

    public void testParseTraceWithCause() throws Exception {
        StackTrace t = StackTraceParser.parse("log", TRACE);
        assertEquals("java.lang.IllegalStateException", t.getExceptionType());
        // The header message and the next non-frame line are joined with a newline; getMessages
        // keeps one entry per exception, the cause's at index 1.
        assertEquals("outer\nsecond line", t.getMessage());
        assertEquals(2, t.getMessages().size());
        assertEquals("inner", t.getMessages().get(1));
        assertEquals("log", t.getSource());
        // The original text is kept as the same object.
        assertSame(TRACE, t.getText());
        List frames = t.getFrames();
        assertEquals(5, frames.size());
        FrameInfo first = (FrameInfo) frames.get(0);
        assertEquals("a.b.Main", first.getClassName());
        assertEquals("run", first.getMethodName());
        assertEquals("Main.java", first.getFileName());
        assertEquals(12, first.getLineNumber());
        // Location is "file:line", and toString is "at class.method location".
        assertEquals("Main.java:12", first.getLocation());
        assertEquals("at a.b.Main.run Main.java:12", first.toString());
    }

    public void testFrameLocations() throws Exception {
        List frames = StackTraceParser.parse("log", TRACE).getFrames();
        FrameInfo module = (FrameInfo) frames.get(1);
        assertEquals("java.lang.Thread", module.getClassName());
        // The "java.base/" module prefix is dropped from the class name.
        assertEquals("Thread.java:829", module.getLocation());
        FrameInfo loader = (FrameInfo) StackTraceParser.parse("s",
            "a.E\n\tat com.foo.loader/foo@9.0/com.foo.Main.run(Main.java:101)").getFrames().get(0);
        assertEquals("com.foo.Main", loader.getClassName());
        FrameInfo noLine = (FrameInfo) frames.get(2);
        // No line number gives -1, and the location is just the file name.
        assertEquals(-1, noLine.getLineNumber());
        assertEquals("Io.java", noLine.getLocation());
        // Frames 3 and 4 are "Native Method" and "Unknown Source"; both give an empty file name
        // and location and line -1.
        for (int i = 3; i < 5; i++) {
            FrameInfo unknown = (FrameInfo) frames.get(i);
            assertEquals("", unknown.getFileName());
            assertEquals(-1, unknown.getLineNumber());
            assertEquals("", unknown.getLocation());
        }
    }

    public void testHeaderForms() throws Exception {
        // A frame indented with spaces is accepted, and a header with no colon gives an empty
        // message; the lambda class name keeps its slash and the part after it whole.
        StackTrace plain = StackTraceParser.parse("s", "java.lang.Error\n  at X$$Lambda$14/0x0000000800066840.run(Unknown Source)");
        assertEquals("java.lang.Error", plain.getExceptionType());
        assertEquals("", plain.getMessage());
        FrameInfo lambda = (FrameInfo) plain.getFrames().get(0);
        assertEquals("X$$Lambda$14/0x0000000800066840", lambda.getClassName());
        assertEquals("run", lambda.getMethodName());
        // Only the first ": " splits type from message, so "x: y" stays whole.
        StackTrace colon = StackTraceParser.parse("s", "a.E: x: y\n\tat a.B.c(B.java:1)");
        assertEquals("a.E", colon.getExceptionType());
        assertEquals("x: y", colon.getMessage());
    }

    public void testTextWithoutFramesIsRefused() {
        try {
            // A header with no frame lines is refused with StackTraceParseException.
            StackTraceParser.parse("s", "java.lang.Error: no frames here");
            fail();
        } catch (StackTraceParseException expected) {
        }
    }
}
