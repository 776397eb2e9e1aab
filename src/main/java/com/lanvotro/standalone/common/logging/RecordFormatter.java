package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.util.ThrowableUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;

/**
 * Formats a log record as a header followed by the message.  The header has the following sections:
 * Log Level (SEVERE, WARNING etc. in brackets []), padded on the right to 10 characters.
 * A timestamp.
 * The sequence number after a '<', followed by the logger name.
 * The log message.
 * Note: If a {@link Throwable} was recorded it will be appended to the message.  Every following line of the
 * message starts with the same header, so that it's easier to see the part of the log attributed to the log record.
 */
public class RecordFormatter extends Formatter {
	private boolean sanitizeMessages = com.lanvotro.standalone.common.util.SystemInfo.isLogAscii;      
    private final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");     


    /* Number of leading characters dropped from logger names that are longer than this. */
    private static final int prefixLength;




    /*
     * @see Formatter#format(LogRecord)
     */
    public synchronized String format(LogRecord record) {
		StringBuffer buffer = new StringBuffer(48);

        // first put the logging level into the result, properly padded
        buffer.append (padRight('[' + record.getLevel().getLocalizedName() + ']', PlainLogFormatter.maxLength));

        // add the time stamp
        buffer.append (
                timestampFormat.format(new Date()) + strings[4]
        );

        // then the sequence number and the logger name
        buffer.append('<')
                .append(record.getSequenceNumber())
                .append(strings[3]);
        buffer.append (shortLoggerName(record));
        buffer.append (strings[1]);

        // the message
        String message = formatMessage(record);
        if (message == null)
            message = strings[2];
        StringBuffer messageBuffer = new StringBuffer(message);

        // stack traces are appended on their own lines, so they get the header like the message lines
        Throwable thrown = record.getThrown();
        String lineSeparator = com.lanvotro.standalone.common.util.SystemInfo.lineSeparator;

        if (thrown != null) {
            if (!message.endsWith (lineSeparator))
                messageBuffer.append (lineSeparator);

            messageBuffer.append (strings[0]);
            messageBuffer.append (ThrowableUtils.toStackTraceString(thrown));

            // additionally print the stack trace when the flag is set
            if (com.lanvotro.standalone.common.util.SystemInfo.isDebug)
                ThrowableUtils.printStackTraceSafely(thrown);
        }

        buffer.append (messageBuffer.toString().replaceAll(lineSeparator, Matcher.quoteReplacement(lineSeparator + buffer.toString())));

        return buffer.append (lineSeparator).toString();
    }




    /** 
     * Drops the first prefixLength characters from logger names that are longer than that.
     */
    private String shortLoggerName(LogRecord record) {
        String loggerName = record.getLoggerName();

        if (loggerName != null && loggerName.length() > prefixLength)
            loggerName = loggerName.substring(prefixLength);

        return loggerName;
    }




    private String padRight(String text, int length) {
        int pad = length - text.length();

        if (pad <= 0)
            return text;

        StringBuffer padded = new StringBuffer(length).append (text);
        for (int i = 0; i < pad; i++)
            padded.append (' ');

        return padded.toString();
    }




    /**
     * Formats the message, and optionally inspects the message for which characters it contains.  
     * If the sanitizeMessages flag is set to true, we only allow ASCII 9-13 plus printables (32-127).
     * All other characters will be replaced with a "?".
     */
    public synchronized String formatMessage(LogRecord r) {
		if ( sanitizeMessages ){
			String message = super.formatMessage(r);
	        if (message == null)
	            return "";
	        
	        int length = message.length();
	        char[] okMessage = new char[length];
	        for (int i = 0; i < length; i++) {
	            char oneChar = message.charAt (i);
	            if ((oneChar > 127) || (oneChar < 9) || ((oneChar > 13) && (oneChar <= 31)))
	                oneChar = '?';
	            okMessage[i] = oneChar;
	        }
	        
	        return new String(okMessage);
		} else {
			return super.formatMessage(r);
		}
    }

	private static String[] strings =     {"Thrown: ", ": ", "null", "> ", " "};
static {
prefixLength = LoggingConfig.PRIMARY_LOGGER_NAME.length() + 1;

}     private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=3;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x006D : ((i%5)==1 ? 0x004F                           : ((i%5)==2 ? 0x0066 : ((i%5)==3                              ? 0x0041 : 0x0003)));     }     return new String(chars).intern();}


}
