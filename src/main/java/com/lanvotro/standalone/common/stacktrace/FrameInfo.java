package com.lanvotro.standalone.common.stacktrace;

/**
 * One frame of a stack trace.
 */
public interface FrameInfo {
  /** Returns the fully qualified name of the frame's class. */
  String getClassName();

  /** Returns the name of the frame's method. */
  String getMethodName();

  /** Returns the source file name, or an empty string if unknown. */
  String getFileName();

  /** Returns the line number, or a negative number if unknown. */
  int getLineNumber();

  /** Returns the source location as <code>File.java:12</code>, or an empty string. */
  String getLocation();
}
