/*
 * Produces lists of sample values for a parameter of a given type: boxed numbers, characters and
 * booleans for primitives and their wrappers, and generated strings for String and Object.
 * generateValues looks up the type's qualified name against entries of the strings table and calls
 * the matching list builder; each builder passes an array to ArrayUtil.toArrayList, and unmatched
 * types get a new empty list.
 */
package com.lanvotro.standalone.common.types;

import com.lanvotro.standalone.common.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class TestValues {
   /**
    * Type names that generateValues matches by index, in no grouped order: strings[12] is "int"
    * and strings[17] is "java.lang.Integer", while strings[18] is the "test" prefix used by
    * generateNamedValues. Reordering or inserting entries changes which list each type gets.
    */
   private static String[] strings = {
                             "double",
                             "boolean",
                             "short",
                             "java.lang.Float",
                             "float",
                             "java.lang.Byte",
                             "java.lang.String",
                             "java.lang.Boolean",
                             "long",
                             "java.lang.Object",
                             "char",
                             "java.lang.Double",
                             "int",
                             "java.lang.Character",
                             "byte",
                             "java.lang.Short",
                             "java.lang.Long",
                             "java.lang.Integer",
                             "test"
                          };

   /**
    * Each branch pairs a primitive name with its wrapper, so "int" and "java.lang.Integer" both
    * get integerValues, and "char" with "java.lang.Character" gets characterValues.
    */
   public static List generateValues(TypeRef typeRef, TypeRef componentTypeRef, String parameterName) {

      if (typeRef.getQualifiedName().equals(strings[12]) ||
          typeRef.getQualifiedName().equals(strings[17])) {
         return integerValues();

      } else if (typeRef.getQualifiedName().equals(strings[2]) ||
                 typeRef.getQualifiedName().equals(strings[15])) {
         return shortValues();
      } else if (typeRef.getQualifiedName().equals(strings[14]) ||
                 typeRef.getQualifiedName().equals(strings[5])) {
         return byteValues();
      } else if (typeRef.getQualifiedName().equals(strings[8]) ||
                 typeRef.getQualifiedName().equals(strings[16])) {
         return longValues();
      } else if (typeRef.getQualifiedName().equals(strings[4]) ||
                 typeRef.getQualifiedName().equals(strings[3])) {
         return floatValues();
      } else if (typeRef.getQualifiedName().equals(strings[0]) ||
                 typeRef.getQualifiedName().equals(strings[11])) {
         return doubleValues();
      } else if (typeRef.getQualifiedName().equals(strings[1]) ||
                 typeRef.getQualifiedName().equals(strings[7])) {
         return booleanValues();
      } else if (typeRef.getQualifiedName().equals(strings[10]) ||
                 typeRef.getQualifiedName().equals(strings[13])) {
         return characterValues();
      } else if (typeRef.getQualifiedName().equals(strings[6]) ||
                 typeRef.getQualifiedName().equals(strings[9])) {
         // For String and Object the strings are named after componentTypeRef, not typeRef, so
         // componentTypeRef must not be null on this branch or getQualifiedName throws a
         // NullPointerException.
         return generateNamedValues(componentTypeRef.getQualifiedName(), parameterName);
      } else {
         return new ArrayList();
      }
   }

   /**
    * Builds eight strings from the simple class name and a capitalized argument name. For
    * className "com.x.Outer$Inner" and argumentName "count", shortName becomes "Inner" and prefix
    * "Count", giving "testInnerCount", "testInnerCount1", "testInnerCount2", "",
    * "testInner\rCount", "testInner\nCount", "testInner\tCount" and " ".
    */
   public static List generateNamedValues(String className, String argumentName) {
      // For a name without a package lastIndexOf returns -1, and the +1 makes the substring start
      // at 0, keeping the whole name.
      int index = className.lastIndexOf('.') + 1;
      String shortName = className.substring(index);
      String prefix;
      // A null argument name adds nothing; a one-character name, or one not starting in lowercase,
      // is used as is, so "x" stays "x" and "Count" stays "Count".
      if (argumentName == null) {
         prefix = "";
      } else if (argumentName.length() > 1 && Character.isLowerCase(argumentName.charAt(0))) {
         prefix = Character.toUpperCase(argumentName.charAt(0)) + argumentName.substring(1);
      } else {
         prefix = argumentName;
      }

      // Keeps only the part after the last '$', dropping outer class names; without '$' the +1
      // again turns -1 into 0.
      int anonymousClassSeparator = shortName.lastIndexOf('$') + 1;
      shortName = shortName.substring(anonymousClassSeparator);
      return ArrayUtil.toArrayList(new String[]{strings[18] + shortName + prefix,
                                                strings[18] + shortName + prefix + "1",
                                                strings[18] + shortName + prefix + "2",
                                                "",
                                                strings[18] + shortName + "\r" + prefix,
                                                strings[18] + shortName + "\n" + prefix,
                                                strings[18] + shortName + "\t" + prefix,
                                                " "
                                               });

   }

   /**
    * Besides a space and two letters, the list holds three control characters: newline, tab and
    * backspace.
    */
   public static List characterValues() {
      return ArrayUtil.toArrayList(new Character[]{new Character(' '),
                                   new Character('A'),
                                   new Character('a'),
                                   new Character('\n'),
                                   new Character('\t'),
                                   new Character('\b')});
   }

   public static List booleanValues() {
      return ArrayUtil.toArrayList(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
   }


   /**
    * The double, float, long and integer lists hold the same eight values in the same order: 100,
    * 1000, 0, -1, 1, 10, 10000, 100000.
    */
   public static List doubleValues() {
      return ArrayUtil.toArrayList(new Double[]{new Double(100),
                                   new Double(1000),
                                   new Double(0),
                                   new Double(-1),
                                   new Double(1),
                                   new Double(10),
                                   new Double(10000),
                                   new Double(100000)});
   }

   public static List floatValues() {
      return ArrayUtil.toArrayList(new Float[]{new Float(100),
                                   new Float(1000),
                                   new Float(0),
                                   new Float(-1),
                                   new Float(1),
                                   new Float(10),
                                   new Float(10000),
                                   new Float(100000)});
   }

   public static List longValues() {
      return ArrayUtil.toArrayList(new Long[]{new Long(100),
                                   new Long(1000),
                                   new Long(0),
                                   new Long(-1),
                                   new Long(1),
                                   new Long(10),
                                   new Long(10000),
                                   new Long(100000)});
   }

   /**
    * The four bytes are 0, 100, -1 and 32, the code of ' '; each lies within a byte's range of
    * -128 to 127, so the casts keep their values.
    */
   public static List byteValues() {
      return ArrayUtil.toArrayList(new Byte[]{new Byte((byte) 0),
                                   new Byte((byte) 100),
                                   new Byte((byte) -1),
                                   new Byte((byte) ' ')});
   }

   /**
    * Unlike the other numeric lists, 100000 is absent; it exceeds Short.MAX_VALUE, 32767, and a
    * (short) cast would wrap it.
    */
   public static List shortValues() {
      return ArrayUtil.toArrayList(new Short[]{new Short((short) 100),
                                   new Short((short) 1000),
                                   new Short((short) 0),
                                   new Short((short) -1),
                                   new Short((short) 1),
                                   new Short((short) 10),
                                   new Short((short) 10000)});
   }

   public static List integerValues() {
      return ArrayUtil.toArrayList(new Integer[]{new Integer(100),
                                   new Integer(1000),
                                   new Integer(0),
                                   new Integer(-1),
                                   new Integer(1),
                                   new Integer(10),
                                   new Integer(10000),
                                   new Integer(100000)});
   }

   private static char[] toKeyChars(String str) {
      char[] value = str.toCharArray();
      if (value.length < 2) {
         value[0] = (char) (value[0] ^ 15);
      }
      return value;
   }

   private static String fromKeyChars(char[] value) {
      for (int b = 0, max = value.length; b < max; b++) {
         value[b] = (char) (value[b] ^ (b % 5 == 0 ? 108 :
                          b % 5 == 1 ? 86 :
                          b % 5 == 2 ? 108 :
                          b % 5 == 3 ? 37 : 15));
      }
      return new String(value).intern();
   }
}
