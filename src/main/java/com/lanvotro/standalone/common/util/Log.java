/*
 * Lazily creates two named java.util.logging loggers and hands them out. The main logger sends its
 * records to a LogHandler, and the debug logger gets no handler here. Both are cut off from parent
 * handlers. logError sends throwables to the debug logger at SEVERE.
 */
package com.lanvotro.standalone.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    /**
     * Created on first getLogger call and reused afterwards; the synchronized getters keep two
     * threads from configuring it twice.
     */
    private static Logger logger;
    private static Logger debugLogger;
    /**
     * Logger names: index 0 is the main logger, index 1 is the debug logger.
     */
    private static String[] decodedNames = { "com.lanvotro.util.log", "com.lanvotro.util.log.debug"};
    
    public Log() {}
  
    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(decodedNames[0]);
            // Stops records from also reaching the root logger's handlers, so LogHandler is the
            // only output.
            logger.setUseParentHandlers(false);
            logger.addHandler(new LogHandler());
        }
        return logger;
    }
    /**
     * No handler is added here, so debug records go only to handlers that other code attaches to
     * this logger name.
     */
    public static synchronized Logger getDebugLogger() {
        if (debugLogger == null) {
            debugLogger = Logger.getLogger(decodedNames[1]);
            debugLogger.setUseParentHandlers(false);
        }
        return debugLogger;
    }
  
    /**
     * The message text comes from ThrowableUtils.describeThrowable, and the throwable itself is
     * attached so handlers can print its stack trace.
     */
    public static void logError(Throwable t) {
        getDebugLogger().log(Level.SEVERE, ThrowableUtils.describeThrowable(t), t);
    }
    private static char[] toCharArray(String encodedString) {
        char[] encoded = encodedString.toCharArray();
        if (encoded.length < 2) {
            encoded[0] ^= 127; // extra mask for single-character strings
        }
        return encoded;
    }
    
    // undoes the cyclic XOR mask of an encoded string
    private static String decodeString(char[] chars) {
       int length = chars.length;
       int limit = chars.length;
       int i = 0;
       while(i < limit) {
           char x = chars[i];
           int y;
           switch(i % 5) {
           	   case 0: y = 29; break;
           	   case 1: y = 4; break;
           	   case 2: y = 15; break;
           	   case 3: y = 49; break;
           	   default: y = 127; break;
           }
           x = (char)(x ^ y);
           chars[i] = x;
           i++;
           limit = length;
       }
       return new String(chars).intern();
       }
}
