/*
 * Contract for saving and loading a password keyed by a profile name and a project path, where
 * either operation may throw IOException.
 */
package com.lanvotro.standalone.common.util.password;

import java.io.IOException;

public interface PasswordStore {
  public static final String DEFAULT_SECRET = "CHANGE_ME";
  public static final String SERVICE_PATH = "sforce/lanvotro";
  
  void savePassword(String profileName, String projectPath, String password) 
      throws IOException;
  String loadPassword(String profileName, String projectPath) 
      throws IOException;
  
}
