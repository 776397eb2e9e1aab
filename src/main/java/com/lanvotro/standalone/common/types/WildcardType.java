/*
 * Parses a wildcard type argument such as "? extends java.lang.Number" or "? super T", keeping the
 * bound as a TypeRef from TypeRef.of, its kind, and display text in which the bound's short name
 * replaces the bound's full name.
 */
package com.lanvotro.standalone.common.types;

public class WildcardType extends TypeRef {
   private String text;
   private TypeRef bound;
   private int boundKind;
   private static String[] markers = {" super ",
                    " extends "};
   public static final int SUPER = 0;
   public static final int EXTENDS = 1;

   public WildcardType(String typeName) {
      super(typeName);
      // " extends " counts only at index 1, right after the '?', while " super " counts at any
      // index above 0.
      int boundPosition = typeName.indexOf(markers[EXTENDS]);
      if (boundPosition == 1) {
         boundPosition += markers[EXTENDS].length();
         boundKind = EXTENDS;
      } else {
         boundPosition = typeName.indexOf(markers[SUPER]);
         if (boundPosition > 0) {
            boundPosition += markers[SUPER].length();
            boundKind = SUPER;
         }
      }

      // A bare "?" leaves bound null and boundKind at its default 0, which equals SUPER, so check
      // getBound() before relying on getBoundKind().
      if (boundPosition > 0) {
         bound = TypeRef.of(typeName.substring(boundPosition));
         text = typeName.substring(0, boundPosition)
                + bound.getShortName();
      } else {
         text = typeName;
      }
   }

   public String getLeafName() {
      return text;
   }

   public TypeRef getBound() {
      return bound;
   }

   public int getBoundKind() {
      return boundKind;
   }

   private static char[] toXorChars(String str) {
      char[] value = str.toCharArray();
      if (value.length < 2) {
         value[0] = (char) (value[0] ^ 99);
      }
      return value;
   }

   private static String fromXorChars(char[] value) {
      for (int b = 0, max = value.length; b < max; b++) {
         value[b] = (char) (value[b] ^ (b % 5 == 0 ? 25 :
                          b % 5 == 1 ? 13 :
                          b % 5 == 2 ? 96 :
                          b % 5 == 3 ? 94 : 99));
      }
      return new String(value).intern();
   }
}
