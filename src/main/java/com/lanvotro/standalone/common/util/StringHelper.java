package com.lanvotro.standalone.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Small string helpers.
 */
public final class StringHelper {
    /** The line separator of the platform. */
    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    private StringHelper() {
    }

    /** True if the string is null or has length 0. */
    public static boolean isEmpty(String s) {
        // Null-safe; whitespace-only strings are not treated as empty.
        return s == null || s.length() == 0;
    }

    /** Trims the string; null, or empty after trimming, gives null. */
    public static String trimOrNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /** Copies a collection of strings into an array. */
    public static String[] toStringArray(Collection c) {
        return (String[]) c.toArray(new String[c.size()]);
    }

    /** Splits on one character, keeping empty parts. */
    public static String[] splitOnChar(String s, char c) {
        ArrayList parts = new ArrayList();
        int start = 0;
        // Empty parts are kept: "a,,b" split on ',' gives ["a", "", "b"], and ",a," gives ["",
        // "a", ""]. A string without c gives one part.
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return toStringArray(parts);
    }

    /** Splits into the tokens between any of the delimiter characters. */
    public static String[] tokenize(String s, String delims) {
        // StringTokenizer drops empty tokens: "a,,b" with delimiter "," gives ["a", "b"].
        StringTokenizer tokens = new StringTokenizer(s, delims);
        String[] result = new String[tokens.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokens.nextToken();
        }
        return result;
    }

    /** Joins the strings with a separator character. */
    public static String joinWithChar(String[] parts, char separator) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(parts[i]);
        }
        return buf.toString();
    }

    /** Returns <code>a + c + b</code>. */
    public static String concatenate(String a, char c, String b) {
        return new StringBuffer(a.length() + b.length() + 1).append(a).append(c).append(b).toString();
    }

    /** Replaces every occurrence of target (not a regular expression) by replacement. */
    public static String replaceAllOccurrences(String text, String target, String replacement) {
        // String.replace takes the target literally, so characters like '.' or '$' need no
        // escaping.
        return text.replace(target, replacement);
    }

    /** True for frames outside the JDK and, unless includeProduct, outside the product. */
    public static boolean isUserFrame(StackTraceElement frame, boolean includeProduct) {
        String name = frame.getClassName();
        // "javax." needs its own check, since "javax.x" does not start with "java.".
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")
                || name.startsWith("jdk.") || name.startsWith("com.sun.")) {
            return false;
        }
        return includeProduct || !name.startsWith("com.lanvotro.");
    }

    /** The frames of a throwable as lines; all frames, or only the user frames. */
    public static String[] stackTraceLines(Throwable t, boolean giveAllFrames) {
        StackTraceElement[] stack = t.getStackTrace();
        ArrayList lines = new ArrayList();
        for (int i = 0; i < stack.length; i++) {
            // Product frames are always dropped here when not all frames are wanted.
            if (giveAllFrames || isUserFrame(stack[i], false)) {
                lines.add(stack[i].toString());
            }
        }
        return toStringArray(lines);
    }

    /** The output of printStackTrace as a string. */
    public static String formatStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}
