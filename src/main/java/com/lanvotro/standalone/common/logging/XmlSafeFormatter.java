/*
 * Writes java.util.logging XML in which message text holds only printable ASCII plus space, tab,
 * CR and LF, with every other character written as a backslash-u escape. format puts the escaped
 * text into the record just for the superclass call and then puts the old text back. getHead
 * writes an XML declaration with UTF-8 encoding, a DOCTYPE and the opening log element.
 */
package com.lanvotro.standalone.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public class XmlSafeFormatter extends XMLFormatter {

    /**
     * Escape the message of the given log record, then format it and return the formatted string.
     *
     * @param record the log record to be formatted.
     * @return a formatted log record
     */
    public String format(LogRecord record){
        String message = record.getMessage();
        // The record is changed in place, and the finally block restores the old message even if
        // super.format throws, so later handlers see the unchanged record.
        record.setMessage(escapeMessage(record));
        try {
            return super.format(record);
        } finally {
            record.setMessage(message);
        }
    }

    /**
	 * @see XMLFormatter#getHead(Handler)
	 */
	public String getHead(Handler h) {
      // The handler argument is not read, so the declared encoding is UTF-8 whatever the handler's
      // encoding is.
      StringBuffer buf = new StringBuffer();
      buf.append(strings[1]);
      buf.append(strings[2]);
      buf.append(strings[4]);
      buf.append("\"");
      buf.append(strings[3]);
      buf.append(strings[5]);
      return buf.toString();
	}

    private String escapeMessage(LogRecord record) {
        String message = record.getMessage();
        // A null message stays null, so the superclass treats it as it would without escaping.
        if (message == null)
            return null;
        StringBuffer buf = new StringBuffer(message.length());
        for( int i=0; i < message.length(); i++ ){
            char curChar = message.charAt(i);
            if( needsEscape(curChar) )  {
                buf.append(strings[0]);
                // ORing with 0x10000 makes toHexString give five digits, and substring(1) keeps
                // four with leading zeros: 0xE9 gives "100e9", so the output is "00e9".
                buf.append(Integer.toHexString(0x10000 | curChar).substring(1));
            } else {
                buf.append(curChar);
            }
        }

        return buf.toString();
    }

    private boolean needsEscape(char curChar) {
        boolean escape;
        switch (curChar) {
            // check the 'valid' xml characters
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                escape = false;
                break;

            default:
                // Control characters other than the three above are escaped, and so are DEL (127)
                // and every non-ASCII character.
                escape = curChar < ' ' || (curChar >= 127);
        }
        return escape;
    }

	private static String[] strings =     {"\\u", "<?xml version=\"1.0\"", " encoding=\"", " standalone=\"no\"?>\n", "UTF-8", "<!DOCTYPE log SYSTEM \"logger.dtd\">\n<log>\n"};
 private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=0x004A;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x0011 : ((i%5)==1 ? 0x0077                           : ((i%5)==2 ? 0x002A : ((i%5)==3                              ? 0x000A : 0x004A)));     }     return new String(chars).intern();}


}
