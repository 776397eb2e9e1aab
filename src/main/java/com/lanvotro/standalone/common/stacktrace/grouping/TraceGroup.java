package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.StackTrace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of similar stack traces, with the key and extras that made them match.
 */
public class TraceGroup {
  private final List traces = new ArrayList();

  private final Map extras = new HashMap();

  private Object key;

  private String description = "";

  public void addTrace(StackTrace trace) {
    traces.add(trace);
  }

  public boolean isEmpty() {
    return traces.isEmpty();
  }

  /** Returns the first, representative trace, or <code>null</code>. */
  public StackTrace getTrace() {
    return traces.isEmpty() ? null : (StackTrace) traces.get(0);
  }

  public int size() {
    return traces.size();
  }

  /** Answers whether no key has been set yet. */
  public boolean needsKey() {
    return key == null;
  }

  public Object getKey() {
    return key;
  }

  public void setKey(Object key) {
    this.key = key;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Object getExtra(Object name) {
    return extras.get(name);
  }

  public void putExtra(Object name, Object value) {
    extras.put(name, value);
  }
}
