/*
 * Holds two public ints, var and value, both starting at -1.
 */
package com.lanvotro.standalone.coverage.analysis;

public class LocalConstant {
  public LocalConstant() {
    this.var = -1;
    this.value = -1;
  }
  
  public int var = -1;
  public int value = -1;
}
