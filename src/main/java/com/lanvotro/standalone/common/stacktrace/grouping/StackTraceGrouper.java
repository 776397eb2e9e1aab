package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.StackTrace;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups stack traces based on a configurable similarity scheme. The match
 * strategy is delegated to a {@link GroupingStrategy} given at construction.
 */
public class StackTraceGrouper implements Grouper {
  /**
   * The similarity threshold used to match stack traces; defaults to 0.80.
   */
  public static float similarityThreshold = 0.80f;

  /**
   * A list of the trace groups that have been created.
   */
  private List groups;

  /**
   * A hash used to track the group for a stack trace once put/matched to a
   * group.
   */
  private Map groupsByTrace;

  /**
   * The strategy used to identify a matching group for either a trace or a
   * trace key.
   */
  private GroupingStrategy strategy;

  /**
   * Default ctor that delegates to
   * {@link #StackTraceGrouper(GroupingStrategy)} using a new instance of
   * {@link DefaultGroupingStrategy}.
   */
  public StackTraceGrouper() {
    this(new DefaultGroupingStrategy());
  }

  /**
   * Creates a new instance with the given strategy for doing the matching.
   * 
   * @param strategy
   *          the strategy for matching (required)
   */
  public StackTraceGrouper(GroupingStrategy strategy) {
    groups = new ArrayList();
    groupsByTrace = new HashMap();
    this.strategy = strategy;
  }

  /**
   * Groups the given <code>StackTrace</code> into the current set of groups.
   * It will be placed in an existing group if possible. Otherwise a new group
   * will be created.
   * 
   * @param trace
   *          The parsed stack trace
   * @return TraceGroup the group the trace was place in
   * @precondition trace != null;
   */
  public TraceGroup group(StackTrace trace) {
    TraceGroup group = null;
    MatchResult result = new MatchResult(0, null, "");
    for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
      TraceGroup currentGroup = (TraceGroup) groupIt.next();
      MatchResult currentResult = strategy.match(currentGroup, trace);
      float score = currentResult.getScore();
      if (score == 1) {
        group = currentGroup;
        result = currentResult;
        break;
      } else if (score > result.getScore()) {
        group = currentGroup;
        result = currentResult;
      }
    }
    if (result.getScore() < similarityThreshold) {
      group = new TraceGroup();
      group.setDescription(buildGroupName(trace));
      groups.add(group);
    } else if (group.needsKey()) {
      group.setKey(result.getKey());
      group.setDescription(result.getDescription());
      Map extras = result.getExtras();
      if (extras != null) {
        Set entries = extras.entrySet();
        for (Iterator entryIt = entries.iterator(); entryIt.hasNext();) {
          Map.Entry entry = (Map.Entry) entryIt.next();
          group.putExtra(entry.getKey(), entry.getValue());
        }
      }
    }
    group.addTrace(trace);
    groupsByTrace.put(trace, group);
    return group;
  }

  /**
   * Constructs the name of the group for the given stack trace. The name is
   * built from the type name extracted from the trace, followed by a
   * separator, followed by the exception message trimmed of whitespace. If the
   * trimmed message is empty, do the same as if the method was called with an
   * exception whose message was <code>null</code>. In that case, this method
   * returns just the type name.
   * 
   * @param trace
   *          The trace for which the the group is being built
   * @return a name for a new group
   * @precondition trace.getExceptionType() != null
   */
  String buildGroupName(StackTrace trace) {
    String message = trace.getMessage();
    if (message == null)
      message = "";
    message = message.trim();
    String type = trace.getExceptionType();
    if (message.length() > 0) {
      return type + separator + message;
    }
    return type;
  }

  /**
   * Locates the group for a given trace, or returns <code>null</code> if no
   * group has been identified for that trace.
   * 
   * @param trace
   *          The trace for which a group is sought
   * @return the group with which the trace was grouped, if any
   */
  public TraceGroup findGroup(StackTrace trace) {
    return (TraceGroup) groupsByTrace.get(trace);
  }

  /**
   * Returns the current list of matching groups. This is an unmodifiable view
   * on the current results.
   * 
   * @return an unmodifiable list of zero or more
   *         {@link TraceGroup} objects
   */
  public List getGroups() {
    return Collections.unmodifiableList(groups);
  }
  
  private static String separator = ": ";



  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) destChars[0]^=0x72;
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x2E;break;
        case 1:
          mask=(char)0x6D;break;
        case 2:
          mask=(char)0x01;break;
        case 3:
          mask=(char)0x75;break;
        default:
          mask=(char)0x72;break;
        
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }

}
