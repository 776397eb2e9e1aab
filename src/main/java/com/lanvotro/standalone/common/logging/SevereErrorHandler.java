package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.diagnostics.Reporter;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Passes SEVERE records to the reporter and logs a notice for the first of them.
 */
public class SevereErrorHandler 
    extends Handler
{
    /* Set once the notice has been logged, so it is only logged for the first SEVERE record */
    public static boolean noticeLogged = false;
    private static String notice = "A severe error occurred."
        + com.lanvotro.standalone.common.util.SystemInfo.lineSeparator
        + "It has been recorded in the diagnostics"
        + (com.lanvotro.standalone.common.util.SystemInfo.hasLogFile
                 ? " (see the log file"
                 : " (see the console output")
        + " for details).";

    public void publish ( LogRecord record ) {
        if ( record.getLevel().equals( Level.SEVERE ) ){
            Reporter.of(reporterName).appendError( record.getMessage(), record.getThrown() );
            if (!noticeLogged) {
                LoggingConfig.getConsoleLogger().log( Level.SEVERE, notice );
                noticeLogged = true;
            }
        }
    }
    /**
     * Does nothing.
     */
    public void close(  )
                throws SecurityException {}
    /**
     * Does nothing.
     */
    public void flush(  ) {}

	private static String reporterName =     "log.severe.error";
private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=0x004D;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x007B : ((i%5)==1 ? 0x0078                           : ((i%5)==2 ? 0x0022 : ((i%5)==3                              ? 0x0075 : 0x004D)));     }     return new String(chars).intern();}

}
