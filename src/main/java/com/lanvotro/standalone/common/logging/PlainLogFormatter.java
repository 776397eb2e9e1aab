package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.util.SystemInfo;

import java.security.AccessController;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Produces logs in a plain text format.
 */
public class PlainLogFormatter extends Formatter {
	private String lineSeparator =
		System.getProperty(messages[5]);
	
	public PlainLogFormatter(boolean includeLogReference) {
		this(includeLogReference, true);
	}
	
	public PlainLogFormatter() {
		this(true, true);
	}
	
	public PlainLogFormatter(boolean includeLogReference, boolean includeTimestamp) {
		this.includeLogReference = includeLogReference;
		this.includeTimestamp = includeTimestamp;
	}

	/**
	 * Whether severe records, and warnings that carry a Throwable, get the
	 * log file name, logger name and sequence number appended.
	 */
	private boolean includeLogReference = true;
	
	/**
	 * Whether the current time is written before each message.
	 */
	private boolean includeTimestamp = false;
	
	/**
	 * When set, any character outside the 7-bit ASCII range, and any control
	 * character other than tab, line feed, vertical tab, form feed and cr,
	 * is replaced with '?' in our plain log.
	 */
	private boolean escapeText = SystemInfo.isLogAscii;
	
	public static final int maxLength = 10;
	
	private String padLevel(String level) {
		return (level + messages[6]).substring(0, maxLength); 
	}
	
	public synchronized String formatMessage(LogRecord record) {
		if (escapeText) {
			String originalText = super.formatMessage(record);
			int origSize = originalText != null ? originalText.length() : 0;
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < origSize; i++) {
				char c = originalText.charAt(i);
				if (c > 0x7f  // is not 7-bit ascii
						|| c < ' ' && (c < 0x09 || c > 0x0d) // is a control character other than tab, line feed, vertical tab, form feed, cr 
						) {
					c = '?';
				}
				result.append(c);
			}
			return result.toString();
		} else {
			return super.formatMessage(record);
		}
	}
	
	public synchronized String format(LogRecord record) {

		StringBuffer result = new StringBuffer();
		
		String text = formatMessage(record);
		if (text == null) {
			text = messages[4];
		}
		
		String levelString = padLevel("[" + record.getLevel().getLocalizedName() + "]");
		result.append(levelString);
			
		if (includeTimestamp) {
			result.append("" + timeFormat.format(new Date()) + messages[3]);
		}
		result.append(text);
		
		if (includeLogReference
		    && 
		    (   record.getLevel().equals(CustomLevel.SEVERE)
		     || (    record.getLevel().equals(CustomLevel.WARNING)
		         && record.getThrown() != null))) {
			result.append(lineSeparator).append(levelString);
			result.append(formatLogReference(record));
		}
		result.append(lineSeparator);
		return result.toString();

	}
	
	private String formatLogReference(LogRecord record) {
		return messages[1] +
			LoggingConfig.getLogFileName() 
			+ messages[0]
			+ record.getLoggerName() + 
			messages[2]
			+ record.getSequenceNumber();
	}
	
	private final DateFormat timeFormat =
		new SimpleDateFormat("HH:mm:ss");
		
	private static String[] messages = new String[7];

	static {
		messages = new String[7];

		messages[6] = "          ";
		messages[5] = "line.separator";
		messages[4] = "null";
		messages[3] = " ";
		messages[2] = ", record #";
		messages[1] = "See log file ";
		messages[0] = ", logger ";

	}

	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x43;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 67;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
