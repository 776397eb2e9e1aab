/*
 * Turns a character Reader into a byte InputStream by encoding chars with a CharsetEncoder as they
 * are read. read(byte[],...) drains the encoded byte buffer and refills it through encode, which
 * pulls up to 256 chars at a time into charBuffer, wraps them as pending, and encodes them into
 * the 1024-byte buffer. Chars that do not fit, such as half of a surrogate pair, are shifted to
 * the front of charBuffer and topped up by the next read. At end of input, state records how far
 * the final encode and flush have got, so each finishes even when it overflows the buffer and has
 * to resume on a later call.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * An InputStream that reads chars from a Reader and
 * provides them as bytes in a given encoding.
 */
public class ReaderInputStream extends InputStream {
   //region Fields && Constants
   private static final String defaultEncoding = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
   private Reader reader;
   private CharsetEncoder encoder;
   private final byte[] singleByte = new byte[1];
   private final char[] charBuffer = new char[256];
   private CharBuffer pending = null;
   /**
    * Flipped at creation so the buffer starts empty (limit 0) and the first read triggers a
    * refill.
    */
   private final ByteBuffer encoded = ByteBuffer.allocate(1024).flip();
   /**
    * 0 means the end-of-input encode has not completed; 1 means it has and only the flush is left;
    * a finished flush sets it back to 0.
    */
   private int state = 0;
   private static String[] strings = {
      "reader",
      "encoding"
   };
   //endregion

   public ReaderInputStream(Reader reader) {
      init(reader, defaultEncoding);
   }

   public ReaderInputStream(Reader reader, String encoding) throws UnsupportedEncodingException {
      // Charset.forName throws unchecked exceptions for bad or unknown names; both become the
      // checked UnsupportedEncodingException declared here.
      try {
         init(reader, encoding);
      }
      catch (IllegalCharsetNameException icne) {
         throw new UnsupportedEncodingException(encoding);
      }
      catch (UnsupportedCharsetException uce) {
         throw new UnsupportedEncodingException(encoding);
      }
   }

   private void init(Reader reader, String encoding) {
      if (reader == null) {
         throw new NullPointerException(strings[0]);
      }
      if (encoding == null) {
         throw new NullPointerException(strings[1]);
      }
      this.reader = reader;
      // Malformed or unmappable chars become the charset's replacement bytes instead of throwing
      // during reads.
      encoder = Charset.forName(encoding).newEncoder().
         onMalformedInput(CodingErrorAction.REPLACE).
         onUnmappableCharacter(CodingErrorAction.REPLACE);
   }

   public synchronized void close() throws IOException {
      reader.close();
   }

   public synchronized int read() throws IOException {
      // & 0xff maps a byte such as 0xFF (-1 as a byte) to 255, so it is not mistaken for end of
      // stream.
      return this.read(singleByte, 0, 1) != -1 ? singleByte[0] & 0xff : -1;
   }

   public synchronized int read(byte[] bytes, int off, int len) throws IOException {
      int count = 0;
      while (count < len) {
         // When every byte has been consumed, clear, refill and flip back to reading; if the
         // refill produced nothing, the reader is exhausted.
         if (!encoded.hasRemaining()) {
            encoded.clear();
            encode(encoded);
            encoded.flip();
            if (!encoded.hasRemaining()) {
               break;
            }
         }
         int n = Math.min(len - count, encoded.remaining());
         encoded.get(bytes, off + count, n);
         count += n;
      }
      // Returns -1 only when a non-zero request copied nothing; a len of 0 returns 0.
      return count != 0 || len == 0 ? count : -1;
   }

   // encodes chars from the reader into bbuf, as many as whole encoded chars fit
   private void encode(ByteBuffer bbuf) throws IOException {
      while(bbuf.remaining() > 0) {
         // Chars left over from an earlier call are encoded before any more are read.
         if (pending != null && pending.remaining() != 0) {
         } else {
            int c = reader.read(charBuffer, 0, charBuffer.length);
            if (c == -1) {
               // The final encode and the flush can each overflow bbuf; a step that returns
               // OVERFLOW leaves state unchanged, so it is retried on the next call and not
               // repeated once done.
               if(state == 0 && encoder.encode(CharBuffer.allocate(0), bbuf, true) != CoderResult.OVERFLOW) {
                  state = 1;
               }

               if(state == 1 && encoder.flush(bbuf) != CoderResult.OVERFLOW) {
                  // Reset lets the encoder start fresh if the reader produces more chars later.
                  encoder.reset();
                  state = 0;
               }
               break;
            }

            pending = CharBuffer.wrap(charBuffer, 0, c);
         }

         // On overflow bbuf is full; pending keeps its unencoded chars for the next call.
         if (encoder.encode(pending, bbuf, false).isOverflow()) {
            break;
         }
         // Underflow with chars still left means the tail is incomplete, for example a high
         // surrogate whose low half has not been read yet.
         if (pending.remaining() > 0) {
            int rest = pending.remaining();
            // With 256 chars read and a lone high surrogate last, rest is 1: it moves to index 0
            // and the read below fills positions 1 to 255.
            System.arraycopy(charBuffer, pending.position(), charBuffer, 0,
               charBuffer.length - pending.position());
            // Keep current position in this buffer.
            int c = reader.read(charBuffer, rest, charBuffer.length - rest);
            // a lone surrogate at the end of the input cannot be encoded: drop it
            pending = c != -1 ? CharBuffer.wrap(charBuffer, 0, rest + c) : CharBuffer.wrap(charBuffer, rest, 0);
         }
      }
   }
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x10;
      }
      return chars;
   }

   private static String decodeString(char[] chars) {
      int len = chars.length;
      for (int i = 0; len > i; i++) {
         chars[i] = (char) ((int) chars[i] ^ (i%5 == 3 ? 0x2a :i%5 == 2 ? 0x28 : i%5 == 1 ? 0x02 : i%5 == 0 ? 0x3b : 0x10));
      }
      return new String(chars).intern();
   }
}
