/*
 * Sends log records at or above this handler's level to the diagnostics reporter named "log.user",
 * each rendered as text by a PlainLogFormatter built with false.
 */
package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.diagnostics.Reporter;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class DiagnosticsHandler extends Handler {

    private final Formatter formatter = new PlainLogFormatter(false);
    /**
     * Static, so every instance of this handler appends to one shared reporter.
     */
    private final static Reporter diagnostics = Reporter.of("log.user");

    public DiagnosticsHandler() {
        setLevel(CustomLevel.INFO);
    }

    public void close() {}

    public void flush() {}

    public void publish(LogRecord record) {
        // The comparison is by intValue, so the custom NOTICE level (850) passes when the level is
        // INFO (800).
        if (record.getLevel().intValue() >= getLevel().intValue()) {
            diagnostics.appendText(formatter.format(record));
        }
    }

private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=0x006D;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x001C : ((i%5)==1 ? 0x0006                           : ((i%5)==2 ? 0x0045 : ((i%5)==3                              ? 0x007A : 0x006D)));     }     return new String(chars).intern();}


}
