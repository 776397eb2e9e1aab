package com.lanvotro.standalone.common.util.password;

import java.io.IOException;

public interface PasswordStore {
  public static final String DEFAULT_SECRET = "CHANGE_ME";
  public static final String SERVICE_PATH = "sforce/lanvotro";
  
  void savePassword(String serviceInfo, String name, String value) 
      throws IOException;
  String loadPassword(String serviceInfo, String name) 
      throws IOException;
  
}
