/*
 * Holds one static boolean, fixed when the class loads by comparing the first character of a
 * constant string with 'X', and returns it from isEnabled; the private constructor keeps the class
 * from being instantiated.
 */
package com.lanvotro.standalone.common.util;

public class FeatureFlag {
   private static final boolean enabled =
      "1.0.0".charAt(0) == 'X';
   public static boolean isEnabled() {
      return enabled;
   }

   private FeatureFlag() {
   }
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x18;
      }
      return chars;
   }

   private static String decodeString(char[] chars) {
      int len = chars.length;
      for (int i = 0; len > i; i++) {
         chars[i] = (char) ((int) chars[i] ^ (i%5 == 3 ? 0x29 :i%5 == 2 ? 0x62 : i%5 == 1 ? 0x74 : i%5 == 0 ? 0x29 : 0x18));
      }
      return new String(chars).intern();
   }
}
