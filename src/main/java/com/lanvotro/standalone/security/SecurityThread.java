package com.lanvotro.standalone.security;

public class SecurityThread extends Thread {
  public SecurityThread() {
    super();
  }

  public SecurityThread(String p_name) {
    super(p_name);
  }

  public SecurityThread(Runnable p_runnable, String p_name) {
    super(p_runnable, p_name);
  }
}
