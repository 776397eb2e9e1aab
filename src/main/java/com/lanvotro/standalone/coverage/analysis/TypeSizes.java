/*
 * Counts local-variable slots for a type: long and double take two, and any other type takes one.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.Type;

public class TypeSizes {
  public static int slotSize(Type type) {
    return (type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE) ? 2 : 1;
  }
}
