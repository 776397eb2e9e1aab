package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.FrameInfo;
import com.lanvotro.standalone.common.stacktrace.StackTrace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default logic for grouping a stack trace.
 */
public class DefaultGroupingStrategy implements GroupingStrategy {
  /**
   * Used when the group holds no traces.
   * 
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  static final String emptyTraceKey = "empty";

  /**
   * Used for traces whose exception type differs from the group's.
   * 
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  static final String differentTypeKey = "differentType";

  /**
   * Used for traces of the group's type that share neither a message nor a
   * frame with it.
   * 
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  static final String unmatchedKey = "unmatched";

  /**
   * Used for traces that share a common frame.
   * 
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  static final String sharedFrameKey = "sharedFrame";
  
  /**
   * Used for traces that share a common message.
   * 
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  static final String sharedMessageKey = "sharedMessage";

  
  /**
   * Key used in the extras property map on {link MatchResult} for the common
   * message text of two stack traces. Value is a {link String}.
   */
  static final Object commonMessageProperty = new Object();

  /**
   * Key used in the extras property map on {link MatchResult} for the common
   * stack frame location of two stack traces. Value is a {link String}.
   */
  static final Object commonFrameProperty = new Object();

  static final int matchDepth = 1;

  /**
   * Cache of frame indexes by stack trace.
   */
  private Map frameMapCache = new HashMap();

  /**
   * @see GroupingStrategy#match(TraceGroup,StackTrace)
   */
  public MatchResult match(TraceGroup group, StackTrace trace) {
    MatchResult result;
    if (group.isEmpty())
      result = new MatchResult(0, emptyTraceKey, "");
    else if (group.needsKey())
      result = matchMessage(group, trace);
    else
      result = matchStoredKey(group, trace);
    return result;
  }

  /**
   * Matches the trace to the circumstances of the group.
   * @param group
   *            The group into consider
   * @param trace
   *            The trace being examined
   * @return MatchResult The result of the match.
   */
  private MatchResult matchMessage(TraceGroup group, StackTrace trace) {
    StackTrace groupTrace = group.getTrace();
    if (!groupTrace.getExceptionType().equals(trace.getExceptionType()))
      return new MatchResult(0, differentTypeKey, "");
    String commonMessage = !isExcludedClass(trace.getExceptionType())
        ? longestCommonMessage(groupTrace, trace)
        : null;
    boolean hasCommonFrame = hasCommonFrame(groupTrace, trace);

    MatchResult retVal;
    if (commonMessage != null) {
      float score = hasCommonFrame ? 1.0f : 0.80f;
      Object key = sharedMessageKey;
      String description = strings[3] + commonMessage+ "\"";
      retVal = new MatchResult(score, key, description);
      retVal.putExtra(commonMessageProperty, commonMessage);
    } else if (hasCommonFrame) {
      float score = 0.90f;
      Object key = sharedFrameKey;
      String commonKey = commonFrameKey(groupTrace, trace);
      String description = strings[2] + commonKey;
      retVal = new MatchResult(score, key, description);
      retVal.putExtra(commonFrameProperty, commonKey);
    } else {
      retVal = new MatchResult(0, unmatchedKey, "");
    }
    return retVal;
  }

  /**
   * Matches the trace by forcing it into the class of an existing group when
   * its trace and the group's trace both share a special key for that group.
   * @param group The group to consider.
   * @param trace The trace being considered.
   * @return MatchResult The result of the match.
   */
  private MatchResult matchStoredKey(TraceGroup group, StackTrace trace) {
    StackTrace groupTrace = group.getTrace();
    if (!groupTrace.getExceptionType().equals(trace.getExceptionType()))
      return new MatchResult(0, differentTypeKey, "");
    Object key = group.getKey();
    if (key == sharedMessageKey) {
      String commonMessage = (String) group.getExtra(commonMessageProperty);
      if (commonMessage != null) {
        if (!isExcludedClass(trace.getExceptionType())
            && containsMessage(commonMessage, trace)) {
          float score = hasCommonFrame(groupTrace, trace) ? 1.0f : 0.80f;
          return new MatchResult(score, sharedMessageKey, group.getDescription());
        }
      }
    } else if (key == sharedFrameKey) {
      String commonFrameKey = (String) group.getExtra(commonFrameProperty);
      if (commonFrameKey != null) {
        if (indexFrames(trace).containsKey(commonFrameKey)) {
          return new MatchResult(0.90f, sharedFrameKey, group.getDescription());
        }
      }
    }
    return new MatchResult(0, unmatchedKey, "");
  }

  /**
   * Checks if the exception type is one of the excluded classes.
   * @param traceClass
   *            the exception type name to check
   * @return boolean <code>true</code> if the trace is of the right class,
   *         <code>false</code> otherwise.
   */
  protected boolean isExcludedClass(String traceClass) {

    return (traceClass.equals(ArrayIndexOutOfBoundsException.class.getName())) ||
            (traceClass.equals(ClassCastException.class.getName()));
  }

  /**
   * Checks if two traces share the same message.
   * @param lhs
   *            the first trace to compare
   * @param rhs
   *            the second trace to compare
   * @return the <code>boolean 
   *         </code> result of the test.
   */
  protected boolean sameMessage(StackTrace lhs, StackTrace rhs) {
    return equalsNonEmpty(lhs.getMessage(), rhs.getMessage());
  }

  /**
   * Two string are equal when they are non-empty and equals.
   * @param lhs
   *            a string to compare
   * @param rhs
   *            a string to compare
   * @return boolean
   */
  protected boolean equalsNonEmpty(String lhs, String rhs) {
    return (lhs.length() >= 1 && lhs.equals(rhs));
  }

  /**
   * Checks if <code>message </code> is one of the messages of the
   * <code>trace </code>.
   * @param message
   *            the message to check
   * @param trace
   *            the trace to check
   * @return the <code>boolean 
   *         </code> result of the test.
   */
  protected boolean containsMessage(String message, StackTrace trace) {
    return trace.getMessages().contains(message);
  }

  /**
   * Finds the longest message that both traces contain.
   * @param lhs
   *            first trace
   * @param rhs
   *            second trace
   * @return longest common message, <code>null</code> if no common message found
   */
  protected String longestCommonMessage(StackTrace lhs, StackTrace rhs) {
    String candidate;
    String longest = "";
    for (Iterator lhsMessages = lhs.getMessages().iterator(); 
        lhsMessages.hasNext();) {
      candidate = lhsMessages.next().toString();
      for (Iterator rhsMessages = rhs.getMessages().iterator(); 
          rhsMessages.hasNext();) {
        if (equalsNonEmpty(candidate, rhsMessages.next().toString())) {
          if (candidate.length() > longest.length()) {
            longest = candidate;
          }
        }
      }
    }
    return longest.length() == 0 ? null : longest;
  }
  
  /**
   * Checks if the two traces contain a frame in common.
   * @param lhs
   *            the first trace to compare
   * @param rhs
   *            the second trace to compare
   * @return the <code>boolean 
   *         </code> result of the test.
   */
  boolean hasCommonFrame(StackTrace lhs, StackTrace rhs) {
    return commonFrameKey(lhs, rhs) != null;
  }

  /**
   * Finds the first common frame key shared by the two traces.
   * @param lhs
   *            the first trace to compare
   * @param rhs
   *            the second trace to compare
   * @return String the first common frame key
   */
  protected String commonFrameKey(StackTrace lhs, StackTrace rhs) {
    Map lhsMap = indexFrames(lhs);
    Map rhsMap = indexFrames(rhs);
    for (Iterator i = lhsMap.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      if (rhsMap.containsKey(key)) {
        return key;
      }
    }
    return null;
  }

  /**
   * Returns a map for looking up frames from a cache.
   * @param trace
   *            the trace to index
   * @return Map cached index
   */
  private LinkedHashMap indexFrames(StackTrace trace) {
    LinkedHashMap index = (LinkedHashMap) frameMapCache.get(trace);
    if (index == null) {
      List filteredFrames = filterFrames(trace.getFrames());
      index = buildFrameIndex(filteredFrames);
      frameMapCache.put(trace, index);
    }
    return index;
  }

  /**
   * Builds a map frames by key into the given list of stack trace frames.
   * @param frames
   *            the list of frames
   * @return Map the mapping
   */
  private LinkedHashMap buildFrameIndex(List frames) {
    // Using a LinkedHashMap here allows for fast indexing and preserves the
    // order
    // of the stack frames. When done this way, the first common key is
    // identified by iterating over the the left side frames and looking for a
    // match in the right frames, thus preserving the frame rank.
    LinkedHashMap index = new LinkedHashMap(frames.size());
    for (Iterator i = frames.iterator(); i.hasNext();) {
      FrameInfo frame = (FrameInfo) i.next();
      if (frame.getFileName() == null) {
        continue;
      }
      String frameKey = frame.getLocation();
      if (frameKey != null && frameKey.length() > 0)
        index.put(frameKey, frame);
    }
    return index;
  }

  /**
   * Filters a list of stack trace frames to exclude ignored frames. Returns a
   * filtered copy of the original list
   * @param frames
   *            the frames to filter
   * @return List a new list with filtered frames
   */
  List filterFrames(List frames) {
    List filteredFrames = new ArrayList(frames.size());
    for (Iterator frameIt = frames.iterator(); frameIt.hasNext();) {
      FrameInfo frame = (FrameInfo) frameIt.next();
      if (!isIgnoredFrame(frame)) {
        filteredFrames.add(frame);
      }
    }
    return filteredFrames;
  }

  /**
   * Checks if a frame should be excluded when matching, judged by the name
   * of its class.
   * @param frame
   *            The frame to check
   * @return boolean <code>true</code> if the frame should be excluded,
   *         <code>false</code> otherwise.
   */
  private boolean isIgnoredFrame(FrameInfo frame) {
    String frameClass = frame.getClassName();
    return frameClass.startsWith(strings[8])
        || frameClass.startsWith(strings[7])
        || frameClass.startsWith(strings[9])
        || frameClass.startsWith(strings[6])
        || frameClass.startsWith(strings[5])
        || frameClass.indexOf(strings[4]) >= 0;
  }
  
  private static String[] strings = new String[] { /*  0 */"java.lang.ClassCastException",
      /*  1 */"java.lang.ArrayIndexOutOfBoundsException", /*  2 */"Common frame: ",
      /*  3 */"Common message: \"", /*  4 */"junit.", /*  5 */"com.lanvotro.",
      /*  6 */"jdk.", /*  7 */"javax.", /*  8 */"java.",
      /*  9 */"sun.", };

  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) destChars[0]^=0x3D;
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x40;break;
        case 1:
          mask=(char)0x49;break;
        case 2:
          mask=(char)0x06;break;
        case 3:
          mask=(char)0x71;break;
        default:
          mask=(char)0x3D;break;
        
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }

}
