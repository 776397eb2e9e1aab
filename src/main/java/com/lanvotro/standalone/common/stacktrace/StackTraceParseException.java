package com.lanvotro.standalone.common.stacktrace;

/**
 * Thrown when text cannot be parsed as a stack trace.
 */
public class StackTraceParseException extends Exception {
  /**
   * @param pattern the pattern the text did not match
   * @param text the text that did not match
   */
  public StackTraceParseException(String pattern, String text) {
    super("Text does not match pattern " + pattern + ": " + text);
  }
}
