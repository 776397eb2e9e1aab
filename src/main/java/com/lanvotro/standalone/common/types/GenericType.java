/*
 * Parses a Java type name that may carry generic arguments into a TypeRef of its erasure plus a
 * tree of argument types. The constructor normalizes the name, strips any outer-class prefix,
 * splits the text between the first '<' and last '>' at top-level commas, and builds a
 * WildcardType or a recursive GenericType per argument while joining their short names into its
 * own short name.
 */
package com.lanvotro.standalone.common.types;

import java.util.ArrayList;

public class GenericType extends TypeRef {
   private final String name;
   private final String shortName;
   private TypeRef[] typeArguments;
   private static String suffix
   = "[]";
   public GenericType(String erasedName, String fullTypeName) {
      super(erasedName);
      // Names starting with '[' go through toJavaName; others only get '/' turned into '.', so
      // "java/util/List<java/lang/String>" becomes "java.util.List<java.lang.String>".
      name = fullTypeName.trim().startsWith("[") ? toJavaName(fullTypeName.trim()) : fullTypeName.trim().replace('/', '.');
      // Starts from the leaf name of the erased type, or of its component type for an array, so
      // for an array "[]" is appended only after the closing '>'.
      StringBuffer sb = isArray() ? new StringBuffer(super.getComponentType().getLeafName()) : new StringBuffer(super.getLeafName());
      String trimmedName = stripOuterPrefix(fullTypeName);
      int idx = trimmedName.indexOf('<');
      int endIdx = trimmedName.lastIndexOf('>');
      // idx > 0 requires a base name before '<', and taking the last '>' keeps nested arguments
      // whole, so "Map<K,List<V>>" yields "K,List<V>".
      if (idx > 0 && endIdx > idx) {
         sb.append('<');
         String[] typeArgumentList = splitTypeArguments(trimmedName.substring(
            idx + 1, endIdx));
         typeArguments = new TypeRef[typeArgumentList.length];

         for (int i = 0; i < typeArgumentList.length; i++) {
            if (i > 0) {
               sb.append(',');
            }
            // Arguments beginning with '?' are wildcards; every other argument recurses through
            // the one-argument constructor, building the nested tree.
            if (typeArgumentList[i].startsWith("?")) {
               typeArguments[i] = new WildcardType(typeArgumentList[i]);
            } else {
               typeArguments[i] = new GenericType(typeArgumentList[i]);
            }
            sb.append(typeArguments[i].getShortName());
         }
         sb.append('>');
         if (isArray()) {
            sb.append(suffix);
         }
         shortName = sb.toString();
      } else {
         // Without arguments the short name is the leaf name of the prefix-stripped text, and the
         // argument array is empty, not null.
         shortName = new TypeRef(trimmedName).getLeafName();
         typeArguments = new GenericType[0];
      }
   }

   /**
    * Returns the text after the last '$' outside angle brackets; scanning backwards, '<' raises
    * depth and '>' lowers it, so depth is 0 only outside. "a.Outer<x.Y>$Inner<b.C$D>" gives
    * "Inner<b.C$D>", and with no such '$' the input comes back whole.
    */
   private String stripOuterPrefix(String typeName) {
      int depth = 0;

      for (int i = typeName.length() - 1; i >= 0; i--) {
         switch (typeName.charAt(i)) {
         case '<':
            depth++;
            break;
         case '>':
            depth--;
            break;
         case '$':
            if (depth == 0) {
               return typeName.substring(i + 1);
            }
         }
      }
      return typeName;
   }

   /**
    * Splits at depth-0 commas and trims each piece: "A, B<C,D>" gives ["A", "B<C,D>"]. The last
    * piece is added after the loop because no comma follows it, and an empty or blank list gives
    * an empty array.
    */
   private String[] splitTypeArguments(String typeDecl) {
      typeDecl = typeDecl.trim();
      ArrayList<String> typeArgs = new ArrayList();
      int depth = 0;
      int lastIndex = 0;
      for (int i = 0; i < typeDecl.length(); i++) {
         switch (typeDecl.charAt(i)) {

            case ',':
               if (depth == 0) {
                  typeArgs.add(typeDecl.substring(lastIndex, i).trim());
                  lastIndex = i + 1;
               }
               break;

            case '<':
               depth++;
               break;

            case '>':
               depth--;
               break;
         }
      }
      if (typeDecl.length() > 0) {
         typeArgs.add(typeDecl.substring(lastIndex).trim());
      }

      String[] result = new String[typeArgs.size()];
      typeArgs.toArray(result);
      return result;

   }

   public GenericType(String simpleTypeName) {
      this(erasure(simpleTypeName), simpleTypeName);
   }

   public final String getGenericName() {
      return name;
   }

   public final String getShortName() {
      return shortName;
   }

   public TypeRef[] getTypeParameters() {
      return typeArguments;
   }

   /**
    * Compares full generic names, so List<String> and List<Integer> differ here even though their
    * erasures match.
    */
   public boolean equalsType(TypeRef other) {
      return getGenericName().equals(other.getGenericName());
   }

   public boolean isParameterized() {
      return name.indexOf('<') >= 0;
   }

   public String getInternalName() {

      return getGenericName();
   }

   /**
    * Drops everything inside angle brackets, brackets included, at any depth:
    * "java.util.Map<K,List<V>>[]" becomes "java.util.Map[]".
    */
   public static String erasure(String typeName) {
      if (typeName.indexOf('<') < 0) {
         return typeName;
      }

      int nesting = 0;

      char[] name = typeName.toCharArray();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < name.length; i++) {
         char c = name[i];
         switch (c) {
         case '<':
            nesting++;
            break;
         case '>':
            nesting--;
            break;
         default:
            if (nesting == 0) {
               sb.append(c);
            }
         }
      }
      return sb.toString();
   }

   private static char[] toXorChars(String str) {
      char[] value = str.toCharArray();
      if (value.length < 2) {
         value[0] = (char) (value[0] ^ 123);
      }
      return value;
   }

   private static String fromXorChars(char[] value) {
      for (int b = 0, max = value.length; b < max; b++) {
         value[b] = (char) (value[b] ^ (b % 5 == 0 ? 123 :
                          b % 5 == 1 ? 66 :
                          b % 5 == 2 ? 25 :
                          b % 5 == 3 ? 64 : 123));
      }
      return new String(value).intern();
   }
}
