/*
 * Turns bytes written to an OutputStream into log records on a given Logger at a fixed Level.
 * Bytes build up in a buffer until a newline or the size cap, and then flush() sends the buffered
 * text as one record. flush() and close() also flush or close every handler attached to the
 * logger.
 */
package com.lanvotro.standalone.common.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerOutputStream extends OutputStream {
   private static final String REDIRECT_WARNING = "Program output is being redirected to the log";

   private static final char NEWLINE = '\n';
   private static final int BUFFER_LIMIT = 2048;

   private Logger logger = null;
   private Level level = null;

   private StringBuffer buffer = null;
   private int bufferedCount = 0;

   /**
    * Static, so it is shared by every instance: only the first flush with text, across all
    * streams, logs the redirect warning.
    */
   private static boolean redirectWarned = false;

   /**
    * Creates a new output stream which interprets all data sent to the stream as log
    * entries and sends those entries directly to the indicated logger using the indicated
    * logging level.
    * 
    * @param logger a logger
    * @param level a level
    */
   public LoggerOutputStream(Logger logger, Level level) {
      super();
      this.logger = logger;
      this.level = level;
      buffer = new StringBuffer(512);
   }

   public synchronized void write(int b) throws IOException {
      // The newline ends the entry and is never added to the buffer, so each output line becomes
      // one record.
      if (b == NEWLINE) {
         flush();
         return;
      }

      // Only the low byte is kept, one char per byte, so the later ISO-8859-1 encoding gets back
      // the exact bytes that were written.
      buffer.append((char) (b & 0xFF));
      bufferedCount++;

      // Because the test is "greater than", a line longer than 2048 bytes is sent as a record
      // after its 2049th byte, and the rest follows as later records.
      if (bufferedCount > BUFFER_LIMIT) {
         flush();
      }
   }

   public synchronized void flush() throws IOException {
      int size = buffer.length();
      if (size > 0) {
         if (!redirectWarned) {
            //warn only once, on the first flush that carries buffered text
            LoggingConfig.getConsoleLogger().warning(REDIRECT_WARNING);
            redirectWarned = true;
         }
         // new String(byte[]) decodes the recovered bytes with the platform default charset, so
         // multi-byte output such as UTF-8 is put back together before it is logged.
         logger.log(level, new String(buffer.toString().getBytes("ISO-8859-1")));
         buffer.delete(0, size);
         bufferedCount = 0;
      }

      // This runs even when the buffer was empty, so a bare flush() still pushes out the handlers'
      // pending output.
      Handler[] handlers = logger.getHandlers();
      if (handlers != null && handlers.length > 0) {
         for (int i = 0; i < handlers.length; i++) {
            handlers[i].flush();
         }
      }
   }

   /**
    * Closing the stream also closes the logger's handlers, which affects any other code that logs
    * through the same logger.
    */
   public void close() throws IOException {
      flush();

      Handler[] handlers = logger.getHandlers();
      if (handlers != null && handlers.length > 0) {
         for (int i = 0; i < handlers.length; i++) {
            handlers[i].close();
         }
      }
   }

   private static char[] toMaskedChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x4c;
      }
      return chars;
   }

   private static String unmask(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 26;
               break;
            case 1:
               key = 90;
               break;
            case 2:
               key = 102;
               break;
            case 3:
               key = 67;
               break;
            default:
               key = 76;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
