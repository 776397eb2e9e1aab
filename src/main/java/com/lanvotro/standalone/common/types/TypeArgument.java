/*
 * Parses one type argument, such as "T extends Number", "? super E" or "java.util.List<String>",
 * into a variable name, a bound TypeName and one of the three kind constants, and format rebuilds
 * the text. TypeName creates one per top-level argument and passes its own flags through, so
 * generic bounds recurse back through TypeName.get.
 */
package com.lanvotro.standalone.common.types;

public class TypeArgument {
    public static final int UNBOUNDED = 0;

    public static final int EXTENDS = 1;

    public static final int SUPER = 2;

    private final String variableName;

    private final TypeName bound;

    private final int boundKind;

    /**
     * Only the text before the first '<' is searched, so a keyword inside a nested argument such
     * as "List<? super T>" does not set the kind, and a keyword needs at least one character
     * before it. The offsets 7 and 9 are the lengths of " super " and " extends ". Example: "T
     * extends Number" finds index 1, giving variableName "T" and bound "Number".
     */
    public TypeArgument(final String definition) {
        final String head = definition.indexOf('<') < 0 ? definition : definition.substring(0, definition.indexOf('<'));
        if (head.indexOf(keywords[1]) > 0) {
            final int index = definition.indexOf(keywords[1]);

            boundKind = TypeArgument.SUPER;
            bound = TypeName.get(definition.substring(index + 7));
            variableName = definition.substring(0, index);
        } else if (head.indexOf(keywords[0]) > 0) {
            final int index = definition.indexOf(keywords[0]);

            boundKind = TypeArgument.EXTENDS;
            bound = TypeName.get(definition.substring(index + 9));
            variableName = definition.substring(0, index);
        } else {
            boundKind = TypeArgument.UNBOUNDED;
            bound = TypeName.get(definition);
            variableName = null;
        }
    }

    public String getVariableName() {
        return variableName;
    }

    public TypeName getBound() {
        return bound;
    }

    public int getKind() {
        return boundKind;
    }

    /**
     * An unbounded argument prints only its bound. The other kinds put the keyword, with its
     * spaces, between the name and the bound.
     */
    public String format(final int flags) {
        switch (boundKind) {
        case UNBOUNDED:
            return bound.format(flags);
        case EXTENDS:
            return variableName + keywords[0] + bound.format(flags);
        case SUPER:
            return variableName + keywords[1] + bound.format(flags);
        default:
            throw new IllegalStateException();
        }
    }

    public String toString() {
        return format(TypeName.FULL_NAME);
    }
    private static char[] toXorChars(final String input) {
        final char[] arr = input.toCharArray();

        if (arr.length < 2) {
            arr[0] = (char)(arr[0] ^ 27);
        }

        return arr;
    }
    // Decodes an encoded string constant.
    private static String decodeChars(char[] word) {
        for (int i = 0, typestates = word.length; i < typestates; i++) {
            char value = word[i];
            int cipher;
            switch( i % 5 ) {
                case 0:
                    cipher = 116;
                    break;
                case 1:
                    cipher = 87;
                    break;
                case 2:
                    cipher = 13;
                    break;
                case 3:
                    cipher = 54;
                    break;
                default:
                    cipher = 27;
            }
            word[i] = (char) (value ^ cipher);
        }
        return new String(word).intern();
    }
    /**
     * Set at class initialization, before any constructor reads it, even though it is declared
     * after the constructor.
     */
    private static String[] keywords = new String[]{
        " extends ", " super "
    };
}
