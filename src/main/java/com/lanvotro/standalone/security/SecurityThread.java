/*
 * Thread subclass whose constructors only pass their arguments to the matching Thread
 * constructors, adding no behavior.
 */
package com.lanvotro.standalone.security;

public class SecurityThread extends Thread {
  public SecurityThread() {
    super();
  }

  public SecurityThread(String name) {
    super(name);
  }

  public SecurityThread(Runnable runnable, String name) {
    super(runnable, name);
  }
}
