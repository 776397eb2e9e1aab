/*
 * Decides whether a separator-delimited path matches a pattern in which a "**" segment spans any
 * number of whole segments, while '*' and '?' match characters inside one segment. matchesPath
 * splits both strings into segments and matches fixed segments from the front and then from the
 * back. It then searches the remaining path for each run of fixed segments between two "**". Each
 * segment comparison goes to matchSegment, which uses the same front, back and middle strategy on
 * characters. A single instance from getInstance is shared, so its separator setting applies to
 * every caller.
 */
package com.lanvotro.standalone.common.util;

public class PathMatcher {
   public static final String SEPARATOR = "/";
   private String pathSeparator = "/";
   private static PathMatcher instance = null;
   private static String wildcardToken = "**";

   /**
    * Created lazily on the first call and reused afterwards, so setSeparator on the returned
    * object affects all later matches through it.
    */
   public static PathMatcher getInstance() {
      if (instance == null) {
         instance = new PathMatcher();
      }

      return instance;
   }

   private PathMatcher() {
   }

   public void setSeparator(String separator) {
      // Passing null restores the default "/".
      this.pathSeparator = separator != null ? separator : "/";
   }

   /**
    * Only reports whether '*' or '?' occurs; it does not check that the text forms a sensible
    * pattern.
    */
   public boolean hasWildcard(String text) {
      return text.indexOf('*') != -1 || text.indexOf('?') != -1;
   }

   // Matches the path segment by segment; a pattern segment equal to the wildcard token spans any number of segments.
   public boolean matchesPath(String pattern, String path) {
      if (path.startsWith(this.pathSeparator) != pattern.startsWith(this.pathSeparator)) {
         return false;
      } else {
         String[] patternParts = StringHelper.tokenize(pattern, this.pathSeparator);
         String[] pathParts = StringHelper.tokenize(path, this.pathSeparator);
         int patternStart = 0;
         int patternEnd = patternParts.length - 1;
         int pathStart = 0;
         int pathEnd = pathParts.length - 1;

         String part;
         int pos;
         int j;
         // Front pass: consumes pattern and path segments in step until a "**" is reached or
         // either side runs out.
         for(; patternStart <= patternEnd && pathStart <= pathEnd; ++pathStart) {
            part = patternParts[patternStart];
            if (part.equals(wildcardToken)) {
               break;
            }

            if (!this.matchSegment(part, pathParts[pathStart])) {
               return false;
            }

            ++patternStart;
         }

         if (pathStart > pathEnd) {
            if (patternStart == patternEnd && patternParts[patternStart].equals("*") && path.endsWith(this.pathSeparator)) {
               return true;
            } else {
               for(pos = patternStart; pos <= patternEnd; ++pos) {
                  if (!patternParts[pos].equals(wildcardToken)) {
                     return false;
                  }
               }

               return true;
            }
         } else if (patternStart > patternEnd) {
            // The pattern is used up while path segments remain, and nothing is left to absorb
            // them.
            return false;
         } else {
            // Back pass: mirrors the front pass from both ends and stops at the last "**".
            for(; patternStart <= patternEnd && pathStart <= pathEnd; --pathEnd) {
               part = patternParts[patternEnd];
               if (part.equals(wildcardToken)) {
                  break;
               }

               if (!this.matchSegment(part, pathParts[pathEnd])) {
                  return false;
               }

               --patternEnd;
            }

            // The path was used up between the two passes, so the leftover pattern must consist of
            // "**" only.
            if (pathStart > pathEnd) {
               for(pos = patternStart; pos <= patternEnd; ++pos) {
                  if (!patternParts[pos].equals(wildcardToken)) {
                     return false;
                  }
               }

               return true;
            } else {
               // Both patternParts[patternStart] and patternParts[patternEnd] are "**" here,
               // because each pass stopped on one, so the inner search always finds a later "**"
               // and pos is never -1. Adjacent "**" collapse into one. Otherwise the fixed
               // segments between them are placed at the leftmost path position where all of them
               // match, and pathStart moves past them.
               while(patternStart != patternEnd && pathStart <= pathEnd) {
                  pos = -1;

                  for(j = patternStart + 1; j <= patternEnd; ++j) {
                     if (patternParts[j].equals(wildcardToken)) {
                        pos = j;
                        break;
                     }
                  }

                  if (pos == patternStart + 1) {
                     ++patternStart;
                  } else {
                     int patternLength = pos - patternStart - 1;
                     int pathLength = pathEnd - pathStart + 1;
                     int foundIndex = -1;

                     // Leftmost placement: for the single segment "x" between two "**" and the
                     // remaining path "x/y/x", offset 0 matches and pathStart moves to "y".
                     searchPath:
                     for(int offset = 0; offset <= pathLength - patternLength; ++offset) {
                        for(int k = 0; k < patternLength; ++k) {
                           if (!this.matchSegment(patternParts[patternStart + k + 1], pathParts[pathStart + offset + k])) {
                              continue searchPath;
                           }
                        }

                        foundIndex = pathStart + offset;
                        break;
                     }

                     if (foundIndex == -1) {
                        return false;
                     }

                     patternStart = pos;
                     pathStart = foundIndex + patternLength;
                  }
               }

               for(j = patternStart; j <= patternEnd; ++j) {
                  if (!patternParts[j].equals(wildcardToken)) {
                     return false;
                  }
               }

               return true;
            }
         }
      }
   }

   // Matches one segment against a pattern where '*' is any run of characters and '?' is any single character.
   private boolean matchSegment(String pattern, String text) {
      // Without a '*', the lengths must be equal and each character must be equal or match a '?',
      // so "a?c" matches "abc" but not "abcd".
      char[] patternChars = pattern.toCharArray();
      char[] textChars = text.toCharArray();
      int patternStart = 0;
      int patternEnd = patternChars.length - 1;
      int textStart = 0;
      int textEnd = textChars.length - 1;
      boolean hasStar = false;

      int pos;
      for(pos = 0; pos < patternChars.length; ++pos) {
         if (patternChars[pos] == '*') {
            hasStar = true;
            break;
         }
      }

      char ch;
      if (!hasStar) {
         if (patternEnd != textEnd) {
            return false;
         } else {
            for(pos = 0; pos <= patternEnd; ++pos) {
               ch = patternChars[pos];
               if (ch != '?' && ch != textChars[pos]) {
                  return false;
               }
            }

            return true;
         }
      } else if (patternEnd == 0) {
         return true;
      } else {
         // Head pass up to the first '*'. The star's presence guarantees this loop stops inside
         // the pattern.
         while((ch = patternChars[patternStart]) != '*' && textStart <= textEnd) {
            if (ch != '?' && ch != textChars[textStart]) {
               return false;
            }

            ++patternStart;
            ++textStart;
         }

         // The text is used up, so the rest of the pattern must be stars only: "ab*" matches "ab"
         // but "ab*c" does not.
         if (textStart > textEnd) {
            for(pos = patternStart; pos <= patternEnd; ++pos) {
               if (patternChars[pos] != '*') {
                  return false;
               }
            }

            return true;
         } else {
            // Tail pass: the same comparison from both ends back to the last '*'.
            while((ch = patternChars[patternEnd]) != '*' && textStart <= textEnd) {
               if (ch != '?' && ch != textChars[textEnd]) {
                  return false;
               }

               --patternEnd;
               --textEnd;
            }

            if (textStart > textEnd) {
               for(pos = patternStart; pos <= patternEnd; ++pos) {
                  if (patternChars[pos] != '*') {
                     return false;
                  }
               }

               return true;
            } else {
               // Trace for "a*b*c" against "axxbyc": the head and tail passes consume 'a' and 'c',
               // leaving "*b*" and "xxby". The chunk "b" is found at text index 3, so textStart
               // becomes 4. patternStart reaches the last star, the loop ends, and the final check
               // returns true.
               while(patternStart != patternEnd && textStart <= textEnd) {
                  pos = -1;

                  for(int j = patternStart + 1; j <= patternEnd; ++j) {
                     if (patternChars[j] == '*') {
                        pos = j;
                        break;
                     }
                  }

                  if (pos == patternStart + 1) {
                     ++patternStart;
                  } else {
                     int patternLength = pos - patternStart - 1;
                     int textLength = textEnd - textStart + 1;
                     int foundIndex = -1;

                     searchText:
                     for(int offset = 0; offset <= textLength - patternLength; ++offset) {
                        for(int k = 0; k < patternLength; ++k) {
                           char patternChar = patternChars[patternStart + k + 1];
                           if (patternChar != '?' && patternChar != textChars[textStart + offset + k]) {
                              continue searchText;
                           }
                        }

                        foundIndex = textStart + offset;
                        break;
                     }

                     if (foundIndex == -1) {
                        return false;
                     }

                     patternStart = pos;
                     textStart = foundIndex + patternLength;
                  }
               }

               for(pos = patternStart; pos <= patternEnd; ++pos) {
                  if (patternChars[pos] != '*') {
                     return false;
                  }
               }

               return true;
            }
         }
      }
   }

   private static char[] getChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 91);
      }

      return chars;
   }

   // Keyed XOR decoding of the string constant.
   private static String getString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char ch = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 97;
            break;
         case 1:
            key = 108;
            break;
         case 2:
            key = 56;
            break;
         case 3:
            key = 97;
            break;
         default:
            key = 91;
         }

         ch = (char)(ch ^ key);
         buffer[index] = ch;
      }

      return (new String(buffer)).intern();
   }
}
