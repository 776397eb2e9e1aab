package com.lanvotro.standalone.security;

/**
 * Mutable holder of one public boolean, which starts out false.
 */
class ThreadFlag {
  public boolean active = false;
}
