package com.lanvotro.standalone.common.stacktrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A stack trace that was parsed from text.
 */
class ParsedStackTrace implements StackTrace {
  /**
   * The exception type contained in the stack trace.
   */
  private String exceptionType;

  /**
   * The messages contained in the stack trace.
   */
  private List messages = new ArrayList();

  /**
   * The stack frames for the stack trace.
   */
  private List frames;

  /** The text of the stack trace. */
  private String text;

  /** The source of the trace. */
  private String source;

  /**
   * Creates a new <code>ParsedStackTrace</code> instance with the given values.
   * @param exceptionType
   *            the exception type for the stack trace
   * @param message
   *            the first message in the stack trace
   * @param frames
   *            the frames for the stack trace
   * @param text
   *            the original stack trace text
   * @param source a string describing the source of the stack trace
   */
  public ParsedStackTrace(String exceptionType, String message, List frames,
      String text, String source) {
    this.exceptionType = exceptionType;
    this.frames = frames;
    this.text = text;
    this.source = source;
    messages.add(message == null ? "" : message);
  }
  
  public String getExceptionType() {
    return exceptionType;
  }

  public String getMessage() {
    return messages.get(0).toString();
  }
  
  public List getMessages() {
    return messages;
  }
  
  public void addMessage(String message) {
    messages.add(message);
  }
  
  public List getFrames() {
    return Collections.unmodifiableList(frames);
  }

  public String toString() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.print(strings[2]);
    pw.println(exceptionType);
    for (Iterator it = messages.iterator(); it.hasNext();) {
      pw.print(strings[1]);
      pw.println(it.next());
    }
    for (Iterator it = frames.iterator(); it.hasNext();) {
      pw.print(strings[0]);
      pw.println(it.next());
    }
    pw.close();
    return sw.toString();
  }

  public String getText() {
    return text;
  }
  
  public String getSource() {
    return source;
  }
  
  private static String[] strings = new String[] { /*  0 */"\t",
      /*  1 */"Message: ", /*  2 */"Exception: ", };

  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) destChars[0]^=0x3B;
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x6C;break;
        case 1:
          mask=(char)0x66;break;
        case 2:
          mask=(char)0x1B;break;
        case 3:
          mask=(char)0x05;break;
        default:
          mask=(char)0x3B;break;
        
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }

}
