/*
 * Immutable pairing of an integer index with a CoverageData probe, both fixed at construction.
 */
package com.lanvotro.standalone.coverage;

class PointEntry {
  public PointEntry(int p_index, CoverageData p_probe) {
    index = p_index;
    point = p_probe;
  }
  public final int index;
  public final CoverageData point;
}
