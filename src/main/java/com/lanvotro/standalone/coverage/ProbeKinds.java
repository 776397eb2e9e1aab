/*
 * Integer codes for probe kinds; the values are distinct but not contiguous, since no kind uses 2.
 */
package com.lanvotro.standalone.coverage;

/**
 * Enumeration of the possible probe kinds.
 */
public interface ProbeKinds {
  public static final int KIND_ENTRY = 0;
  public static final int KIND_EXIT = 1;
  public static final int KIND_LOOP = 3;
  public static final int KIND_STATEMENT = 4;
  public static final int KIND_STATIC_INIT = 5;
}
