package com.lanvotro.standalone.common.util;

public class EscapeUtil {

    private static final char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String escapeWithQuote(String string, char quoteChar) {
        if (string == null) {
            return strings[0];
        }
        StringBuffer sb = new StringBuffer(string.length() * 2 + 3);
        if (quoteChar != 0) {
            sb.append(quoteChar);
        }
        for (int i = 0, length = string.length(); i < length; i++) {
            char ch = string.charAt(i);
            switch (ch) {
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                case '\'':
                    if (quoteChar == '\'') {
                        sb.append('\\');
                    }
                    sb.append(ch);
                    break;
                case '\"':
                    if (quoteChar == '\"') {
                        sb.append('\\');
                    }
                    sb.append(ch);
                    break;
                case ' ':
                    sb.append(' ');
                    break;
                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;
                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;
                case '\r':
                sb.append('\\');
                    sb.append('r');
                    break;
                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;
                default:
                    appendEscaped(sb, ch);
                    break;
            }
        }
        if (quoteChar != 0) {
            sb.append(quoteChar);
        }
        return sb.toString();
    }

    public static String escapeUnicode(String text) {
        final StringBuffer sb = new StringBuffer(text.length());
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            appendEscapedChar(sb, ch, false);
        }
        if (text.length() == sb.length()) {
            return text;
        }
        return sb.toString();
    }

    public static void appendEscaped(StringBuffer sb, char ch) {
        appendEscapedChar(sb, ch, true);
    }

    /**
     * Appends the char as a unicode escape if it is not a valid XML char, or if escapeSpace is set and
     * it is a control char below a space. Otherwise appends it as is.
     * @param sb the buffer to append to
     * @param ch the char to escape or not
     * @param escapeSpace if true, escape control chars below a space
     */
    public static void appendEscapedChar(StringBuffer sb, char ch, boolean escapeSpace) {
        boolean escape = false;
        if (!isXmlChar(ch) || escapeSpace && ch < 0x20) {
            escape = true;
        }
        if (escape) {
            sb.append('\\');
            sb.append('u');
            sb.append(hexDigit((ch) >> 12 & 0xf));
            sb.append(hexDigit((ch) >> 8 & 0xf));
            sb.append(hexDigit((ch) >> 4 & 0xf));
            sb.append(hexDigit((ch) & 0xf));
        } else {
            sb.append(ch);
        }
    }

    static boolean isXmlChar(char ch) {
        return ch >= 0x20 && ch <= 0xD7FF ||
            ch >= 0xE000 && ch <= 0xFFFD ||
            ch >= 0x10000 && ch <= 0x10FFFF ||
            ch == 0x9 || ch == 0xA || ch == 0xD;
    }

    private static String[] strings = new String[]
    {
        "null",
        "&quot;",
        "&lt;",
        "&gt;",
        "&amp;",
        "INFINITY",
        "(byte) ",
        "Float.MIN_VALUE",
        "-Float.MIN_VALUE",
        "Integer.MIN_VALUE + 2",
        "-Double.MAX_VALUE",
        "NEGATIVE_",
        "Double.",
        "NaN",
        "Integer.MAX_VALUE - 2",
        "-Double.MIN_VALUE",
        "POSITIVE_",
        "Long.MAX_VALUE",
        "<unformattable ",
        "Integer.MIN_VALUE + 1",
        "Integer.MAX_VALUE - 1",
        "(short) ",
        "Integer.MAX_VALUE - 3",
        "Long.MIN_VALUE",
        "Double.MIN_VALUE",
        "Float.",
        "Integer.MIN_VALUE + 3",
        "Double.MAX_VALUE",
        "-Float.MAX_VALUE",
        "Float.MAX_VALUE",
        "Integer.MAX_VALUE",
        "Integer.MIN_VALUE"
    };

    public static String formatValue(Object obj) {
        if (obj == null) {
            return strings[0];
        } else if (obj instanceof Boolean) {
            return obj.toString();
        } else if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            return escapeWithQuote(new String(new char[] { ch }), '\'');
        } else if (obj instanceof String) {
            return escapeWithQuote((String) obj, '"');
        } else if (obj instanceof Number) {
            if (obj instanceof Float || obj instanceof Double) {
                double doubleValue = ((Number) obj).doubleValue();
                boolean isFloat = obj instanceof Float;
                if (Double.isNaN(doubleValue)) {
                    return ((isFloat) ? strings[25] : strings[12]) + strings[13];
                } else if (Double.isInfinite(doubleValue)) {
                    boolean isNegativeInfinity = doubleValue < 0;
                    return ((isFloat) ? strings[25] : strings[12]) +
                        ((isNegativeInfinity) ? strings[11] : strings[16]) + strings[5];
                } else {
                    if (obj instanceof Double) {
                        if (doubleValue == Double.MAX_VALUE) {
                            return strings[27];
                        } else if (doubleValue == -Double.MAX_VALUE) {
                            return strings[10];
                        } else if (doubleValue == Double.MIN_VALUE) {
                            return strings[24];
                        } else if (doubleValue == -Double.MIN_VALUE) {
                            return strings[15];
                        }
                    } else if (obj instanceof Float) {
                        float floatValue = ((Float) obj).floatValue();
                        if (floatValue == Float.MAX_VALUE) {
                            return strings[29];
                        } else if (floatValue == -Float.MAX_VALUE) {
                            return strings[28];
                        } else if (floatValue == Float.MIN_VALUE) {
                            return strings[7];
                        } else if (floatValue == -Float.MIN_VALUE) {
                            return strings[8];
                        }
                    }
                    return obj.toString() + ((isFloat) ? "f" : "d");
                }
            } else if (obj instanceof Long) {
                long longValue = ((Long) obj).longValue();
                if (longValue == Long.MAX_VALUE) {
                    return strings[17];
                } else if (longValue == Long.MIN_VALUE) {
                    return strings[23];
                } else {
                    return obj.toString() + "L";
                }
            } else if (obj instanceof Short) {
                return strings[21] + obj.toString();
            } else if (obj instanceof Byte) {
                return strings[6] + obj.toString();
            } else if (obj instanceof Integer) {
                int intValue = ((Integer) obj).intValue();
                switch (intValue) {
                    case Integer.MAX_VALUE:
                        return strings[30];
                    case Integer.MAX_VALUE - 1:
                        return strings[20];
                    case Integer.MAX_VALUE - 2:
                        return strings[14];
                    case Integer.MIN_VALUE:
                        return strings[31];
                    case Integer.MIN_VALUE + 1:
                        return strings[19];
                    case Integer.MIN_VALUE + 2:
                        return strings[9];
                    case Integer.MIN_VALUE + 3:
                        return strings[26];
                    case Integer.MAX_VALUE - 3:
                        return strings[22];
                }
                return obj.toString();
            } else {
                return obj.toString();
            }
        } else {
            return strings[18] + obj.getClass().getName() + ">";
        }
    }

    /**
     * Appends the string to the buffer, escaping to single or double quotes and escaping quotes, spaces and
     * control characters.
     * @param str text to append.
     * @param escapeChar char to escape quotes.
     * @param buffer buffer to append the text to.
     */
    public static void appendQuoted(String str, char escapeChar, StringBuffer buffer) {
        if (str == null) {
            buffer.append(strings[0]);
            return;
        }
        switch (escapeChar) {
            case '"':
                buffer.append(strings[1]);
                break;
            case '\'':
                buffer.append('\'');
                break;
            default:
                break;
        }
        for (int i = 0, length = str.length(); i < length; i++) {
            char ch = str.charAt(i);
            appendQuotedChar(ch, false, buffer);
        }
        switch (escapeChar) {
            case '"':
                buffer.append(strings[1]);
                break;
            case '\'':
                buffer.append('\'');
                break;
            default:
                break;
        }
    }

    public static void appendQuotedChar(char ch, boolean isChar, StringBuffer sb) {
        if (isChar) {
            sb.append('\'');
        }
        switch (ch) {
            case '\\':
                sb.append('\\');
                sb.append('\\');
                break;
            case '\'':
                sb.append('\\');
                sb.append(ch);
                break;
            case '\"':
                sb.append('\\');
                sb.append(strings[1]);
                break;
            case '&':
                sb.append(strings[4]);
                break;
            case '<':
                sb.append(strings[2]);
                break;
            case '>':
                sb.append(strings[3]);
                break;
            case ' ':
                sb.append(' ');
                break;
            case '\t':
                sb.append('\\');
                sb.append('t');
                break;
            case '\f':
                sb.append('\\');
                sb.append('f');
                break;
            case '\r':
                sb.append('\\');
                sb.append('r');
                break;
            case '\n':
                sb.append('\\');
                sb.append('n');
                break;
            default:
                appendEscaped(sb, ch);
                break;
        }
        if (isChar) {
            sb.append('\'');
        }
    }

    /**
     * Return an unescaped Java String. Turns Unicode \\uNNNN and special \\t \\f \\n etc. and legacy octal
     * escapes into the Java chars.
     * @param str text to unescape.
     * @return the unescaped text.
     */
    public static String unescape(String str) {
        int len = str.length();
        StringBuffer buffer = new StringBuffer(len * 2);
        for (int index = 0; index < len; index++) {
            char ch = str.charAt(index);
            switch (ch) {
                case '\\':
                    if (index + 1 == len) {
                        break; // a lone backslash at the end stays
                    }
                    index++;
                    char next = str.charAt(index);
                    switch (next) {
                        case 'n':
                            ch = '\n';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case 'u':
                            if (index + 4 >= len) {
                                buffer.append('\\'); // an incomplete unicode escape stays as text
                                ch = next;
                                break;
                            }
                            index++;
                            ch = (char) (hexValue(str.charAt(index)) << 12);
                            index++;
                            ch |= hexValue(str.charAt(index)) << 8;
                            index++;
                            ch |= hexValue(str.charAt(index)) << 4;
                            index++;
                            ch |= hexValue(str.charAt(index));
                            break;
                        default:
                            // process octal values
                            int val = octalDigitAt(str, index);
                            if (val >= 0) {
                                ch = (char) val;
                                val = octalDigitAt(str, index + 1);
                                if (val >= 0) {
                                    ch = (char) ((ch << 3) | val);
                                    index++;
                                    // only a first digit of 0-3 allows a third digit
                                    if (ch < (4 << 3)) {
                                        val = octalDigitAt(str, index + 1);
                                        if (val >= 0) {
                                            ch = (char) ((ch << 3) | val);
                                            index++;
                                        }
                                    }
                                }
                            } else {
                                ch = next; // translate \\" to " etc.
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    /** @return a digit in the range 0-7 if one can be found. Returns -1 if none there.*/
    static int octalDigitAt(String str, int at) {
        int result;
        if (at >= str.length() || at < 0) {
            return -1;
        }
        char ch = str.charAt(at);
        if (ch >= '0' && ch <= '7') {
            result = ch - '0';
        } else {
            return -1;
        }
        return result;
    }

    /** @return the char as a hex digit. Only does last nybble.*/
    public static char hexDigit(int x) {
        return hexDigits[x & 0x0F];
    }

    private static int hexValue(char ch) {
        int result = ch - '0';
        if (result >= 10) {
            result = Character.digit(ch, 16);
        }
        return result;
    }

    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x7c);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) ("!\u0003vy|".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
