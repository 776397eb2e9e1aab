package com.lanvotro.standalone.common.stacktrace;

import java.util.List;

/**
 * A stack trace: its exception type, messages and frames.
 */
public interface StackTrace {
  /** Returns the fully qualified name of the exception type. */
  String getExceptionType();

  /** Returns the first message, or an empty string. */
  String getMessage();

  /** Returns the messages: the first one, then one for each cause. */
  List getMessages();

  /** Returns the frames, as {@link FrameInfo} objects. */
  List getFrames();

  /** Returns the original text of the trace. */
  String getText();

  /** Returns a description of where the trace came from. */
  String getSource();
}
