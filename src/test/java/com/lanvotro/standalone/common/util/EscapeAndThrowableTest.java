package com.lanvotro.standalone.common.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import junit.framework.TestCase;

/** Escaping round trips and throwables rendered to text and back. */
public class EscapeAndThrowableTest extends TestCase {

    public void testEscapingRoundTrips() {
        String text = "tab\t \"q\" 'a' \\ \u0001\u00ff\uffff";
        String quoted = EscapeUtil.escapeWithQuote(text, '"');
        assertEquals("\"tab\\t \\\"q\\\" 'a' \\\\ \\u0001\u00ff\\uFFFF\"", quoted);
        assertEquals(text, EscapeUtil.unescape(quoted.substring(1, quoted.length() - 1)));
        assertEquals("a\\u0000b", EscapeUtil.escapeUnicode("a\u0000b"));
        assertEquals("a\u0000b", EscapeUtil.unescape(EscapeUtil.escapeUnicode("a\u0000b")));
        assertEquals("A\n", EscapeUtil.unescape("\\101\\12"));
        assertEquals("\u00ff", EscapeUtil.unescape("\\u00ff"));
        assertEquals("ends in \\", EscapeUtil.unescape("ends in \\"));
        assertEquals("x\\u12", EscapeUtil.unescape("x\\u12"));
        StringBuffer buffer = new StringBuffer();
        EscapeUtil.appendQuoted("<a & \"b\">", '"', buffer);
        assertEquals("&quot;&lt;a &amp; \\&quot;b\\&quot;&gt;&quot;", buffer.toString());
    }

    public void testFormatValueGivesJavaLiterals() {
        assertEquals("null", EscapeUtil.formatValue(null));
        assertEquals("5000000000L", EscapeUtil.formatValue(Long.valueOf(5000000000L)));
        assertEquals("1.5f", EscapeUtil.formatValue(Float.valueOf(1.5f)));
        assertEquals("1.5d", EscapeUtil.formatValue(Double.valueOf(1.5)));
        assertEquals("Float.NEGATIVE_INFINITY", EscapeUtil.formatValue(Float.valueOf(Float.NEGATIVE_INFINITY)));
        assertEquals("Double.NaN", EscapeUtil.formatValue(Double.valueOf(Double.NaN)));
        assertEquals("-Double.MAX_VALUE", EscapeUtil.formatValue(Double.valueOf(-Double.MAX_VALUE)));
        assertEquals("Integer.MIN_VALUE + 1", EscapeUtil.formatValue(Integer.valueOf(Integer.MIN_VALUE + 1)));
        assertEquals("Long.MIN_VALUE", EscapeUtil.formatValue(Long.valueOf(Long.MIN_VALUE)));
        assertEquals("(byte) 7", EscapeUtil.formatValue(Byte.valueOf((byte) 7)));
        assertEquals("'\\''", EscapeUtil.formatValue(Character.valueOf('\'')));
        assertEquals("\"a\\nb\"", EscapeUtil.formatValue("a\nb"));
        assertEquals("<unformattable java.lang.Object>", EscapeUtil.formatValue(new Object()));
    }

    public void testThrowableWithCauseToTextAndBack() {
        IllegalStateException cause = new IllegalStateException("inner");
        RuntimeException outer = new RuntimeException("outer: detail", cause);
        String text = ThrowableUtils.toStackTraceString(outer);
        assertTrue(text, text.indexOf("Caused by: java.lang.IllegalStateException: inner") > 0);

        Throwable parsed = ThrowableUtils.parseThrowable(text);
        assertEquals(RuntimeException.class, parsed.getClass());
        assertEquals("outer: detail", parsed.getMessage());
        assertEquals(outer.getStackTrace().length, parsed.getStackTrace().length);
        assertEquals(outer.getStackTrace()[0].toString(), parsed.getStackTrace()[0].toString());
        assertEquals(IllegalStateException.class, parsed.getCause().getClass());
        assertEquals("inner", parsed.getCause().getMessage());
        assertEquals(cause.getStackTrace()[0].toString(), parsed.getCause().getStackTrace()[0].toString());
    }

    public void testParseKeepsNativeAndModuleFrames() {
        Throwable t = ThrowableUtils.parseThrowable("java.io.IOException\n"
                + "\tat java.base/java.lang.Object.wait(Native Method)\n"
                + "\tat com.x.Y$Z.run(Y.java:12)\n\tat com.x.Y.<init>(Unknown Source)\n");
        assertTrue(t instanceof IOException);
        StackTraceElement[] frames = t.getStackTrace();
        assertEquals(3, frames.length);
        assertTrue(frames[0].isNativeMethod());
        assertEquals("java.lang.Object", frames[0].getClassName());
        assertEquals(12, frames[1].getLineNumber());
        assertEquals("com.x.Y$Z", frames[1].getClassName());
        assertEquals("<init>", frames[2].getMethodName());
        assertEquals("no.such.Thing: x", ThrowableUtils.parseThrowable("no.such.Thing: x").getMessage());
    }

    public void testFrameLimitMarksTruncation() {
        Throwable t = new RuntimeException("x", new Error("y"));
        String text = ThrowableUtils.toStackTraceString(t, 1);
        assertTrue(text, text.endsWith("\t...\n"));
        assertEquals(3, text.split("\n").length);
    }

    public void testDescriptionsForUsers() {
        assertEquals("File not found: a.txt", ThrowableUtils.describeThrowable(new FileNotFoundException("a.txt")));
        assertEquals("I/O error: disk", ThrowableUtils.describeOneLine(new IOException("disk")));
        assertEquals("Unexpected failure: java.lang.NullPointerException",
                ThrowableUtils.describeThrowable(new NullPointerException()));
        assertEquals("Unexpected failure: java.lang.IllegalArgumentException: bad: java.lang.Error: why",
                ThrowableUtils.describeThrowable(new IllegalArgumentException("bad", new Error("why"))));
        Throwable broken = new Exception() {
            public String getMessage() {
                throw new IllegalStateException();
            }
        };
        assertEquals("<getMessage() threw java.lang.IllegalStateException>", ThrowableUtils.safeGetMessage(broken));
        assertTrue(ThrowableUtils.safeToString(broken).startsWith("<toString() threw "));
    }

    public void testRethrowDeclaredOnlyPassesDeclaredTypes() throws Exception {
        java.lang.reflect.Method read = java.io.InputStream.class.getMethod("read");
        try {
            ThrowableUtils.rethrowDeclared(read, new IOException("io"), "m");
            fail();
        } catch (IOException expected) {
        } catch (Throwable other) {
            fail(other.toString());
        }
        try {
            ThrowableUtils.rethrowDeclared(read, new InterruptedException(), "wrapped");
            fail();
        } catch (UndeclaredThrowableException expected) {
            assertEquals("wrapped", expected.getMessage());
        } catch (Throwable other) {
            fail(other.toString());
        }
    }
}
