/*
 * Builds command-line error messages. Each factory starts from "Error: ", adds a fixed label and
 * the offending option or argument, and appends a non-null extra message on a new line before
 * wrapping the text in a new DiagnosticException. All labels and fragments are fixed text assigned
 * once in the static initializer.
 */
package com.lanvotro.standalone.common.util;

/**
 * Exception whose message is assembled by the static factory methods.
 */
public class DiagnosticException extends Exception {
    static final String prefix;
    static final String unknownOptionLabel;
    static final String missingValueLabel;
    static final String missingOptionLabel;
    static final String ioLabel;
    static final String tooManyLabel;
    static final String tooFewLabel;
    static final String invalidValueLabel;
    /**
     * Fragments by position: 0 separates option from argument, 1 and 3 introduce one or several
     * found arguments, and 2 is the noun that gets an 's' for counts above 1.
     */
    private static String[] strings;

    static {
        String[] decoded = new String[4];
        invalidValueLabel = "invalid value for option ";
        tooFewLabel = "expected at least ";
        missingValueLabel = "missing or invalid value for option ";
        ioLabel = "cannot read arguments for option ";
        missingOptionLabel = "missing required option ";
        unknownOptionLabel = "unknown option or unexpected argument: ";
        tooManyLabel = "expected at most ";
        prefix = "Error: ";
        decoded[0] = ": ";
        decoded[1] = " Found argument: ";
        decoded[2] = " argument";
        decoded[3] = " Found arguments: ";
        strings = decoded;
    }

    public DiagnosticException(String reason) {
        super(reason);
    }

    public static DiagnosticException createUnknownOption(String argument, String message) {
        StringBuffer msg = new StringBuffer(prefix);
        msg.append(unknownOptionLabel).append(argument);
        if (message != null) {
            msg.append('\n').append(message);
        }
        return new DiagnosticException(msg.toString());
    }

    /**
     * For option "-n" and argument "x" this yields "Error: missing or invalid value for option -n:
     * x".
     */
    public static DiagnosticException createMissingOrInvalidValue(String option, String argument, String message) {
        StringBuffer msg = new StringBuffer(prefix);
        msg.append(missingValueLabel).append(option)
            .append(strings[0]).append(argument);
        if (message != null) {
            msg.append('\n').append(message);
        }
        return new DiagnosticException(msg.toString());
    }

    public static DiagnosticException createMissingOption(String option, String message) {
        StringBuffer msg = new StringBuffer(prefix);
        msg.append(missingOptionLabel).append(option);
        if (message != null) {
            msg.append('\n').append(message);
        }
        return new DiagnosticException(msg.toString());
    }

    /**
     * The exception is appended through its toString directly after the colon, with no space and
     * no extra message line.
     */
    public static DiagnosticException createCaused(String item, String input, Exception ex) {
        StringBuffer msg = new StringBuffer(prefix);
        msg.append(ioLabel).append(item).append(' ').append(input)
            .append(':').append(ex);
        return new DiagnosticException(msg.toString());
    }

    /**
     * Example: min 1, max 2, actual 3, item "a b c" gives "Error: expected at most 2 arguments.
     * Found arguments: a b c". With min 1 and actual 0 it gives "Error: expected at least 1
     * argument." Any actual at or above min takes the "at most" wording.
     */
    public static DiagnosticException createCountMismatch(int min, int max, int actual, String item) {
        StringBuffer msg = new StringBuffer(prefix);
        if (actual < min) {
            msg.append(tooFewLabel).append(min).append(strings[2]);
            if (min > 1) {
                msg.append('s');
            }
        } else {
            msg.append(tooManyLabel).append(max).append(strings[2]);
            if (max > 1) {
                msg.append('s');
            }
        }
        msg.append('.');
        // item is appended only when at least one argument was found, and the "Found" wording
        // turns plural above one.
        if (actual > 0) {
            if (actual > 1) {
                msg.append(strings[3]);
            } else {
                msg.append(strings[1]);
            }
            msg.append(item);
        }
        return new DiagnosticException(msg.toString());
    }

    public static DiagnosticException createInvalidValue(String option, String message) {
        StringBuffer msg = new StringBuffer(prefix);
        msg.append(invalidValueLabel).append(option);
        if (message != null) {
            msg.append('\n').append(message);
        }
        return new DiagnosticException(msg.toString());
    }

    private static char[] toCharsForDecode(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 26;
        }
        return chars;
    }

    private static String decodeToString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= i % 5 == 0 ? 83 : i % 5 == 1 ? 105 : i % 5 == 2 ? 11 : i % 5 == 3 ? 49 : 26;
        }
        return new String(chars).intern();
    }
}
