/*
 * Produces a name not already in a given set by filling the "{}" slot of a template, first with
 * asFirst and then with a numbered separator.
 */
package com.lanvotro.standalone.common.util;

import java.util.Set;

/**
 * Determine unique names using a simple naming algorithm.
 */
public class UniqueNames {
    public final static String pattern;

    public final static String empty = "#";

    private Set existing;

    private static String strings = "unique name did not change: ";

    static {
        pattern = "\\{\\}";
    }

    public UniqueNames(Set existing) {
        this.existing = existing;
    }

    /**
     * Example: name "file{}", asFirst "" and separator "_#" try "file", then "file_2", then
     * "file_3". The result is not added to existing, and '$' and '\' in asFirst or separator act
     * as regex replacement syntax.
     */
    public String uniqueName(String name, String separator, String asFirst) {
        String current = name.replaceAll(pattern, asFirst);
        int number = 2;
        while (existing.contains(current)) {
            String next = name.replaceAll(pattern, separator
                    .replaceAll(empty, Integer.toString(number)));
            Preconditions.checkRename(strings, next, current);
            current = next;
            ++number;
        }
        return current;
    }

    private static char[] toCharsForDecode(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 91;
        }
        return chars;
    }

    private static String decodeToString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= i % 5 == 0 ? 95 : i % 5 == 1 ? 77 : i % 5 == 2 ? 100 : i % 5 == 3 ? 2 : 91;
        }
        return new String(chars).intern();
    }
}
