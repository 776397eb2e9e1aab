package com.lanvotro.standalone.coverage.analysis;

public class Span {
  public Span() {
    this.start = -1;
    this.end = -1;
  }
  
  public int start = -1;
  public int end = -1;
}
