package com.lanvotro.standalone.common.util;

import java.util.ArrayList;

/**
 * LabelFormatter is a helper that formats labels for use in message displays. LabelFormatter knows how to both pad out
 * labels at a given indent and also how to wrap the text if appropriate.
 *
 */
final class LabelFormatter {

    private final static int DEFAULT_WIDTH = 70;

    private final static int DEFAULT_INDENT = 20;

    private final static String breakChars = " \t-,;";

    private int width = DEFAULT_WIDTH;

    private int indent = DEFAULT_INDENT;

    private String padding = "";

    final static boolean assertionsDisabled = !LabelFormatter.class
            .desiredAssertionStatus();

    public LabelFormatter() {
        buildPadding();
    }

    public LabelFormatter(int width, int indent) {
        this.width = width;
        this.indent = indent;
        buildPadding();
    }

    /**
     * Creates an internal cache of the padding to use per entry.
     */
    private void buildPadding() {
        for (int i = 0; i < this.indent; i++) {
            padding += ' ';
        }
    }

    /**
     * pad the current label with space to reach a minimum distance from the content area/
     *
     * @param label the label to pad out
     * @return the padded label
     */
    private String padLabel(String label) {
        int labelLen = label.length();
        if (labelLen < this.indent) {
            return label + padding.substring( 0, this.indent - labelLen );
        }
        else {
            // maximum reached
            return label + ' ';
        }
    }

    /**
     * Format a label + content and wrap and pad it as needed.
     *
     * @param label   the label to display.
     * @param modifier optional text appended to the label, may be null.
     * @param content the main content.
     * @return the formatted text.
     */
    public String format(String label, String modifier, String content) {
        assert (label != null);

        StringBuffer result = new StringBuffer();
        if (modifier != null) {
            label += ' ' + modifier;
        }
        result.append( padLabel( label ) );
        String lines[] = wrap( content );
        for (int i = 0; i < lines.length; ++i) {
            if (i != 0) {
                result.append( SystemInfo.lineSeparator ).append( padding );
            }

            result.append( lines[i] );
        }

        return result.toString();
    }

    /**
     * Allows taking a block of text and ony letting lines reach a particular width. If the line is longer than the
     * given number of characters then it will be wrapped.
     *
     * @param text the text to wrap.
     */
    private String[] wrap(String text) {
        final int maxChars = width - indent;
        ArrayList lines = new ArrayList();
        int len = text.length();
        int lastBreakPos = -1;
        int lineBegin = 0;
        int lineNumber = 0;
        for (int curChar = 0; curChar < len; ++curChar) {
            if (curChar != 0 && curChar - lineBegin == maxChars) {
                if (lastBreakPos > lineBegin) {
                    lines.add( text.substring( lineBegin, lastBreakPos + 1 ) );
                    lineBegin = lastBreakPos + 1;
                }
                else {
                    int end = lineBegin + maxChars;
                    if (end >= len) {
                        end = len;
                    }

                    lines.add( text.substring( lineBegin, end ) );
                    lineBegin = end;
                }

                lineNumber++;
            }

            char c = text.charAt( curChar );
            if (c == '\n' && lineBegin != curChar) {
                lines.add( text.substring( lineBegin, curChar ) );
                lineBegin = curChar + 1;
                lineNumber++;
            }
            else if (breakChars.indexOf( c ) >= 0) {
                lastBreakPos = curChar;
            }
        }

        if (lineBegin < len) {
            lines.add( text.substring( lineBegin ) );
            ++lineNumber;
        }

        String lineArray[] = new String[lineNumber];
        lines.toArray( lineArray );
        return lineArray;
    }


    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x73;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, clen = chars.length; i < clen; i++)
            chars[i] ^= (char) ((i % 5 == 0)
            ? 0x17
            : ((i % 5 == 1)
            ? 'J'
            : ((i % 5 == 2)
            ? 'f'
            : ((i % 5 == 3)
            ? '3'
            : 's'))));
        return new String( chars ).intern();
    }


}
