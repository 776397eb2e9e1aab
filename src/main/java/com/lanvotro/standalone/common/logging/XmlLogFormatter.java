/*
 * Renders each LogRecord as a record element with sequence, logger, level and message fields.
 * getHead and getTail wrap the output in a UTF-8 XML declaration, an inline DTD and a log root
 * element. Record text passes through appendEscaped, which replaces <, > and & with entity
 * references. Quotes are left as they are, which XML allows in element content.
 */
package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.util.ThrowableUtils;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A slightly hand-tuned XML formatter for a LogRecord.
 */
public class XmlLogFormatter extends Formatter {
	/**
	 * Markup fragments looked up by index; format, getHead and getTail depend on these exact
	 * positions, e.g. index 9 closes every field.
	 */
	private static String[] messages = new String[27];

	/**
	 * This method escapes any "XML critical" characters in the
	 * text with their XML escape sequence.
	 */
	private void appendEscaped(StringBuffer buff, String text) {
		// A null text is written as the word null.
		if (text == null)
			text = messages[12];
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<')
				buff.append(messages[11]);
			else if (c == '>')
				buff.append(messages[13]);
			else if (c == '&')
				buff.append(messages[10]);
			else
				buff.append(c);
		}
	}
	
	public String format(LogRecord record) {
		StringBuffer buff = new StringBuffer(500);
		buff.append(messages[1]);
		
		buff.append(messages[7]);
		// The sequence number is numeric, so it is appended without escaping.
		buff.append(record.getSequenceNumber());
		buff.append(messages[9]);
		
		String loggerName = record.getLoggerName();
		buff.append(messages[3]);
		appendEscaped(
			buff,
			loggerName == null ? messages[0] : loggerName);
		buff.append(messages[9]);
		
		buff.append(messages[2]);
		appendEscaped(buff, record.getLevel().toString());
		buff.append(messages[9]);
		
			
		// formatMessage from the base Formatter applies the record's resource bundle and
		// parameters before the result is escaped.
		String message = formatMessage(record);
		buff.append(messages[8]);
		appendEscaped(buff, message);
		
		// A thrown exception goes into the message field after a newline: first its string form,
		// then one line per stack frame as class.method, plus ":line" when known, e.g.
		// "Foo.run:42".
		if (record.getThrown() != null) {
			Throwable t = record.getThrown();
			buff.append(messages[6]);
			appendEscaped(buff, ThrowableUtils.safeToString(t));
						
			StackTraceElement[] stackFrames = t.getStackTrace();
			for (int i = 0; i < stackFrames.length; i++) {
                StackTraceElement stackFrame = stackFrames[i];
				buff.append(messages[6]);
                appendEscaped(buff, stackFrame.getClassName());
				buff.append('.');
				appendEscaped(buff, stackFrame.getMethodName());
				// A negative line number means the line is unknown or the frame is native, so the
				// suffix is left out.
				if (stackFrame.getLineNumber() >= 0) {
					buff.append(messages[5]);
					buff.append(stackFrame.getLineNumber());
				}
			}
		
			buff.append(messages[6]);
		}
		// Closes the message field whether or not a stack trace was added.
		buff.append(messages[9]);
		
		buff.append(messages[4]);
		
		return buff.toString();
	}
	
	public String getHead(Handler h) {
		StringBuffer buff = new StringBuffer();
		// The head is emitted in this order: the declaration with UTF-8 encoding, then a DOCTYPE
		// declaring log as any number of records, record as any number of fields, and field as
		// text with a required name of sequence, logger, level or message. It ends with the
		// opening log tag.
		buff.append(messages[23]);
		buff.append(messages[25]);
		buff.append(messages[26]);
		buff.append(messages[19]);
		buff.append(messages[22]);
		buff.append(messages[16]);
		buff.append(messages[18]);
		buff.append(messages[17]);
		buff.append(messages[21]);
		buff.append(messages[24]);
		buff.append(messages[15]);
		buff.append(messages[20]);
		return buff.toString();
	}
	
	public String getTail(Handler h) {
		// Closes the root element opened at the end of getHead.
		return messages[14];
	}

	static {
		messages = new String[27];

		messages[26] = "?>\n";
		messages[25] = " encoding=\"UTF-8\"";
		messages[24] = " #REQUIRED>\n";
		messages[23] = "<?xml version=\"1.0\"";
		messages[22] = "<!ELEMENT log (record*)>\n";
		messages[21] = " (sequence|logger|level|message)";
		messages[20] = "<log>\n";
		messages[19] = "<!DOCTYPE log [\n";
		messages[18] = "<!ELEMENT field (#PCDATA)>\n";
		messages[17] = "<!ATTLIST field name";
		messages[16] = "<!ELEMENT record (field*)>\n";
		messages[15] = "]>\n";
		messages[14] = "</log>\n";
		messages[13] = "&gt;";
		messages[12] = "null";
		messages[11] = "&lt;";
		messages[10] = "&amp;";
		messages[9] = "</field>\n";
		messages[8] = "  <field name=\"message\">";
		messages[7] = "  <field name=\"sequence\">";
		messages[6] = "\n";
		messages[5] = ":";
		messages[4] = "</record>\n";
		messages[3] = "  <field name=\"logger\">";
		messages[2] = "  <field name=\"level\">";
		messages[1] = "<record>\n";
		messages[0] = "null";

	}

	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x56;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 86;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
