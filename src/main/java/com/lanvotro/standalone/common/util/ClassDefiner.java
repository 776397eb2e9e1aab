package com.lanvotro.standalone.common.util;

/*
 * Defines and finds classes on behalf of a class loader.
 */
public interface ClassDefiner {
  /**
   * Turns class-file bytes into a class under the given name; may throw ClassNotFoundException.
   */
  Class defineClass(String name, byte[] data) throws ClassNotFoundException;
  
  Class findClass(String name);
}
