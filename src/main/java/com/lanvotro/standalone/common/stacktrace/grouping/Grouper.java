package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.StackTrace;
import java.util.List;

/**
 * Sorts stack traces into groups of similar traces.
 */
public interface Grouper {
  /** Puts the trace into a group, creating one if needed, and returns it. */
  TraceGroup group(StackTrace trace);

  /** Returns the group of a trace already grouped, or <code>null</code>. */
  TraceGroup findGroup(StackTrace trace);

  /** Returns the list of {@link TraceGroup} objects. */
  List getGroups();
}
