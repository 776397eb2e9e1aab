/*
 * Holds a type name split into its simple class name, its package with a trailing dot, and an
 * outer package derived from test packages. The String constructor parses the name through TypeRef
 * and computes all three parts. The static accessors and copyOf let code in the same package read
 * the parts and make a variant whose class name uses '$' instead of '_'.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.types.TypeRef;

class ClassNameInfo {
   private final String className;
   private final String declaringName;
   private final String outerName;
   /**
    * True when assertions are disabled for ClassNameResolver, so the null checks in the
    * three-argument constructor run only when assertions are enabled for it.
    */
   static final boolean assertionsDisabled = !ClassNameResolver.class.desiredAssertionStatus();
   private static String[] strings = new String[]{".test.", "test."};

   /**
    * Only className changes, so "Outer_Inner" becomes "Outer$Inner"; the package and outer names
    * are reused as they are.
    */
   private ClassNameInfo copy() {
      return new ClassNameInfo(this.className.replace('_', '$'), this.declaringName, this.outerName);
   }

   private ClassNameInfo(String className, String declaringName, String outerName) {
      if (!assertionsDisabled && className == null) {
         throw new AssertionError();
      } else if (!assertionsDisabled && declaringName == null) {
         throw new AssertionError();
      } else {
         this.className = className;
         this.declaringName = declaringName;
         this.outerName = outerName;
      }
   }

   private ClassNameInfo(String typeName) {
      TypeRef type = TypeRef.of(typeName);
      this.className = type.getRelativeName();
      String packageName = type.getPackageName();
      // The root package stays empty so that a class name can be appended to declaringName without
      // a leading dot.
      if (packageName.equals("")) {
         this.declaringName = packageName;
      } else {
         this.declaringName = packageName + ".";
      }

      // outerName stays null unless the package is a test package. For "a.b.test." the last five
      // characters, the length of "test.", are cut, leaving "a.b."; for "test.a." the prefix is
      // removed, leaving "a.".
      String outer = null;
      if (this.declaringName.endsWith(strings[0])) {
         outer = this.declaringName.substring(0, this.declaringName.length() - strings[1].length());
      } else if (this.declaringName.startsWith(strings[1])) {
         outer = this.declaringName.substring(strings[1].length());
      }

      this.outerName = outer;
   }

   ClassNameInfo(String typeName, SetClassNameFilter filter) {
      this(typeName);
   }

   static String getOuterName(ClassNameInfo info) {
      return info.outerName;
   }

   static String getClassName(ClassNameInfo info) {
      return info.className;
   }

   ClassNameInfo(String className, String declaringName, String outerName, SetClassNameFilter filter) {
      this(className, declaringName, outerName);
   }

   static String getDeclaringName(ClassNameInfo info) {
      return info.declaringName;
   }

   static ClassNameInfo copyOf(ClassNameInfo info) {
      return info.copy();
   }

   private static char[] getChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 42);
      }

      return chars;
   }

   // Keyed XOR decoding of the string table entries.
   private static String getString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char ch = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 123;
            break;
         case 1:
            key = 36;
            break;
         case 2:
            key = 118;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 42;
         }

         ch = (char)(ch ^ key);
         buffer[index] = ch;
      }

      return (new String(buffer)).intern();
   }
}
