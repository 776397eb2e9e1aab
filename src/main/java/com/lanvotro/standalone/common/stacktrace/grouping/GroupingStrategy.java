package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.StackTrace;

/**
 * Decides how well a stack trace fits a group.
 */
public interface GroupingStrategy {
  /** Scores the trace against the group. */
  MatchResult match(TraceGroup group, StackTrace trace);
}
