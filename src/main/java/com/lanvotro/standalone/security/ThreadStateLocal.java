/*
 * Thread-local that gives each thread its own ThreadFlag, created on that thread's first get.
 */
package com.lanvotro.standalone.security;

class ThreadStateLocal extends ThreadLocal {
  protected Object initialValue() {
    return new ThreadFlag();
  }
}
