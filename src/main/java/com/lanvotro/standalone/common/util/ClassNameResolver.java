/*
 * Maps a class name such as a test name to the class name it is derived from, by trying an ordered
 * list of regular expressions whose group 1 is the candidate. resolve tries the full patterns list
 * through firstMatchIn, which asks matchCandidate for each pattern in turn and keeps the first
 * name the ClassNameFilter accepts. If nothing is accepted, resolveWithPatterns retries with a
 * ClassNameInfo built from the outer name, and resolve retries once more with underscores turned
 * into '$'. matchAll runs a single pattern with no filter and gathers every candidate.
 */
package com.lanvotro.standalone.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a plain class name to a full class name by trying a list of
 * patterns, or returns null if no candidate is found.
 */
public class ClassNameResolver {

    /**
     * Decides which derived names count as resolved; every lookup through resolve goes through it.
     */
    private ClassNameFilter lookup;

    public ClassNameResolver(ClassNameFilter filter) {
        lookup = filter;
    }

    public ClassNameResolver(Set fileSet) {
        lookup = new SetClassNameFilter(fileSet);
    }

    public String resolve(String name) {
        String resolved = resolveWithPatterns(new ClassNameInfo(name, null), patterns);
        // The retry runs only when an underscore appears after the first character, e.g.
        // "Foo_BarTest" is retried as "Foo$BarTest".
        if (resolved == null && name.indexOf('_') > 0) {
            String swap = name.replace('_', '$');
            resolved = resolveWithPatterns(new ClassNameInfo(swap, null), patterns);
        }
        return resolved;
    }

    private String resolveWithPatterns(ClassNameInfo original, Pattern[] patts) {
        String resolved = firstMatchIn(original, patts, lookup);
        // Second attempt builds a four-argument ClassNameInfo from the class name and outer name
        // of the original, used only when the first pass found nothing.
        if (resolved == null && ClassNameInfo.getOuterName(original) != null) {
            resolved = firstMatchIn(new ClassNameInfo(ClassNameInfo.getClassName(original), ClassNameInfo.getOuterName(original), null, null), patts,
                    lookup);
        }
        return resolved;
    }

    /**
     * Pattern order decides the winner: "FooTests" fails "(.+)Test", the underscore, dollar and
     * "Test(.+)" patterns, then yields "Foo" from "(.+)Tests". Only element 0 of a non-empty list
     * is returned.
     */
    private static String firstMatchIn(ClassNameInfo candidate, Pattern[] patts, ClassNameFilter filter) {
        for (int i = 0; i < patts.length; i++) {
            List m = matchCandidate(candidate, patts[i], filter);
            if (m != null && m.size() > 0) {
                return (String) m.get(0);
            }
        }
        return null;
    }

    /**
     * Without a filter every match is kept, so the list can hold the plain result and the
     * underscore-swapped result together; matchCandidate never returns null, so addAll is reached
     * with a list.
     */
    public static List matchAll(String candidate, Pattern patt) {
        List matching = matchCandidate(new ClassNameInfo(candidate, null), patt, null);
        if (candidate.indexOf('_') > 0) {
            String alt = candidate.replace('_', '$');
            matching.addAll(matchCandidate(new ClassNameInfo(alt, null), patt, null));
        }
        return matching;
    }

    /**
     * With a filter it returns as soon as one name is accepted. Without a filter it keeps going,
     * so the inner-class step can add a second entry.
     */
    private static List matchCandidate(ClassNameInfo input, Pattern patt, ClassNameFilter filter) {

        List resolved = new ArrayList();
        // matches() needs the whole class name to fit the pattern, not just a substring.
        Matcher matcher = patt.matcher(ClassNameInfo.getClassName(input));
        if (matcher != null && matcher.matches()) {
            String declaringName = matcher.group(1);

            // The candidate is prefixed with ClassNameInfo.getDeclaringName of the input before it
            // reaches the filter.
            String resolvedName = ClassNameInfo.getDeclaringName(input) + declaringName;

            //if we don't have a filter, just return the initial match
            if (filter == null) {
                resolved = appendName(resolved, resolvedName);
            } else {
                // For "Outer_InnerTest", "(.+)Test" captures "Outer_Inner". If the filter rejects
                // that, "Outer$Inner" is tried instead.
                if (filter.accept(resolvedName)) {
                    return appendName(resolved, resolvedName);
                } else if (declaringName.indexOf('_') > -1) {
                    //we have an underscore - try to resolve it
                    String swapped = declaringName.replace('_', '$');
                    if (filter.accept(ClassNameInfo.getDeclaringName(input) + swapped)) {
                        resolvedName = ClassNameInfo.getDeclaringName(input) + swapped;
                        return appendName(resolved, resolvedName);
                    }
                }
            }
        }

        // Names with an underscore after the first character and no '$' are replaced by a
        // ClassNameInfo.copyOf copy before inner-class matching.
        if (ClassNameInfo.getClassName(input).indexOf('$') < 0 && ClassNameInfo.getClassName(input).indexOf('_') > 0) {
            input = ClassNameInfo.copyOf(input);
        }
        resolved = matchInnerClass(input, patt, filter, resolved);

        return resolved;
    }

    private static List matchInnerClass(ClassNameInfo input, Pattern patt, ClassNameFilter filter, List resolved) {
        String resolvedName;
        //can't find a match for the full name - try inner class
        if (ClassNameInfo.getClassName(input).indexOf('$') >= 0) {
            // Splits at the first '$'. Both halves must fully match the same pattern, so
            // "FooTest$BarTest" with "(.+)Test" gives "Foo$Bar".
            String outer = ClassNameInfo.getClassName(input).substring(0, ClassNameInfo.getClassName(input).indexOf('$'));
            String inner = ClassNameInfo.getClassName(input).substring(ClassNameInfo.getClassName(input).indexOf('$') + 1);
            Matcher outerMatcher = patt.matcher(outer);
            Matcher innerMatcher = patt.matcher(inner);
            if (outerMatcher != null && innerMatcher != null && outerMatcher.matches() && innerMatcher.matches()) {
                String declaringName = outerMatcher.group(1) + '$' + innerMatcher.group(1);
                resolvedName = ClassNameInfo.getDeclaringName(input) + declaringName;
                if (filter == null) {
                    resolved = appendName(resolved, resolvedName);
                } else if (filter.accept(resolvedName)) {
                    resolved = appendName(resolved, resolvedName);
                }
            }
        }
        return resolved;
    }

    /**
     * Creates the list when given null, so callers always get a list back.
     */
    private static List appendName(List col, String resolved) {
        if (col == null) {
            col = new ArrayList();
        }
        col.add(resolved);
        return col;
    }

    /**
     * The lazy group stops at the first '$': "Foo$1" gives "Foo".
     */
    public static final Pattern dollarNamePattern = Pattern.compile("(.+?)\\$.*");

    /**
     * "Foo_barTest" gives "Foo", the part before the first underscore, but only when the name ends
     * in "Test".
     */
    public static final Pattern underscoreNamePattern = Pattern.compile("(.+?)_.*Test");

    /** Candidate patterns, tried in order; the first one that resolves wins. */
    public static final Pattern[] patterns = {
        Pattern.compile("(.+)Test"),
        underscoreNamePattern,
        dollarNamePattern,
        Pattern.compile("Test(.+)"),
        Pattern.compile("(.+)Tests"),
        Pattern.compile("(.+)TestCase"),
        Pattern.compile("(.+)TestSuite"),
        Pattern.compile("(.+)Suite"),
        Pattern.compile("(.+)IT"),
        Pattern.compile("(.+)Test\\d+"),
        Pattern.compile("(.+)UnitTest"),
        Pattern.compile("(.+)Spec"),
        Pattern.compile("(.+)Fixture"),
        Pattern.compile("(.+)Tester")
    };


    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    private static String decode(char[] input) {
        char[] chars = input;
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) switch (i % 5) {
                case 1: yield 74;
                case 2: yield 42;
                case 3: yield 27;
                case 4: yield 79;
                default: yield 22;
            };
        }
        return new String(chars).intern();
    }
}
