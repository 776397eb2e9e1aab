package com.lanvotro.standalone.common.stacktrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory for parsing stack trace text to return <code>StackTrace</code> 
 * instances.
 */
public class StackTraceParser {
  /**
   * Finds the frame and message lines of a stack trace; see the group
   * numbers below.
   */
  static final Pattern stackTracePattern = 
      Pattern.compile("^[ \\t]*at[ \\t]+((\\S+?)\\(([^:)\\r\\n]*):?(\\d*)\\))|^[ \\t]*(?:Caused by|Suppressed):[ \\t]*([^:\\s]+)(?::[ \\t]*([^\\r\\n]*))?", Pattern.MULTILINE | Pattern.DOTALL);
  static final int frameGroup = 2;
  static final int fileGroup = 3;
  static final int lineGroup = 4;
  static final int messageGroup = 6;
  /**
   * Applied to the header text that precedes the first frame.
   */
  static final Pattern headerPattern = Pattern.compile("(?s)^(?:Exception in thread \"[^\"]*\"\\s+)?([^\\s:]+)(?::\\s*(.*))?");
  /**
   * Group number for exception class in {@link #headerPattern}.
   */
  static final int headerClassGroup = 1;
  /**
   * Group number for first message in {@link #headerPattern}.
   */
  static final int headerMessageGroup = 2;

  /** Applied to a frame's detail to extract its class and method names. */
  static final Pattern frameDetailPattern = Pattern.compile("^(?:[\\w.@-]*/+){0,2}(.+)\\.([^./]+)$");
  
  static final int frameClassGroup = 1;
  static final int frameMethodGroup = 2;
  
  /**
   * The suffix of source file names expected in stack trace frames.
   */
  private static String sourceFileSuffix = ".java";

// ----------------------------------------------------------------------
// Public methods
// ----------------------------------------------------------------------

  /**
   * Parses the given stacktrace. If the stacktrace cannot be parsed, throws
   * a <code>StackTraceParseException</code>.<br>
   * @param source a description of the trace's source to supply to implementation of new StackTrace objects.
   * @param stackTraceText The text of the stacktrace to parse
   * @return StackTrace the parsed StackTrace object
   * @throws StackTraceParseException if the trace cannot be parsed
   */
  public static StackTrace parse(String source, String stackTraceText) throws StackTraceParseException {
    Matcher stacktraceMatch = stackTracePattern.matcher(stackTraceText);

    if (!stacktraceMatch.find())
      throw new StackTraceParseException(stackTracePattern.pattern(), stackTraceText); 
        
    List messages = new ArrayList();
    String header = stackTraceText.substring(0, stacktraceMatch.start()).trim();
    Matcher headerMatcher = headerPattern.matcher(header);
    String className;
    String firstMessage;
    if (headerMatcher.find() && headerMatcher.groupCount() >= headerMessageGroup) {
      className = headerMatcher.group(headerClassGroup);
      firstMessage = headerMatcher.group(headerMessageGroup);      
    } else {
      className = header;
      firstMessage = "";
    }
    
    List frames = new ArrayList();
    do {
      String detailedFrame = stacktraceMatch.group(frameGroup);
      if (detailedFrame == null) {
        String message = stacktraceMatch.group(messageGroup);
        if (message != null) messages.add(message);
        continue;
      }
      Matcher frameMatcher = frameDetailPattern.matcher(detailedFrame);
      if (frameMatcher.find()) {
        String frameClassName = frameMatcher.group(frameClassGroup);
        String frameMethodName = frameMatcher.group(frameMethodGroup);
        // extract the source file and line number
        String fileName = stacktraceMatch.group(fileGroup);
        int lineNumber;
        if (fileName.endsWith(sourceFileSuffix)) {
          String lineNumberText = stacktraceMatch.group(lineGroup);
          if (lineNumberText.length() > 0) {
            try {
              lineNumber = Integer.parseInt(lineNumberText);
            } catch (NumberFormatException e) {
              lineNumber = -1;
            }
          } else {
            lineNumber = -1;
          }
        } else {
            // without the expected source file suffix, skip the location
            fileName = "";
            lineNumber = -1;
        }
        
        frames.add(new StackFrame(frameClassName, frameMethodName, fileName, lineNumber));
      } else {
        throw new StackTraceParseException(frameDetailPattern.pattern(),
                detailedFrame);
      }
    } while (stacktraceMatch.find());
    
    ParsedStackTrace retVal = new ParsedStackTrace(className, firstMessage, frames, stackTraceText, source);
    for (Iterator i = messages.iterator(); i.hasNext();) {
      retVal.addMessage(i.next().toString());
    }
    return retVal;
  }

  
  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) destChars[0]^=0x6C;
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x38;break;
        case 1:
          mask=(char)0x42;break;
        case 2:
          mask=(char)0x4E;break;
        case 3:
          mask=(char)0x6B;break;
        default:
          mask=(char)0x6C;break;
        
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }
}
