/*
 * Checks that WildcardMatcher takes a comma-separated glob list, where * spans any characters
 * including dots and ? exactly one, matched against the whole name, and that an empty list matches
 * nothing.
 */
package com.lanvotro.coverage.agent;

import junit.framework.TestCase;

public class WildcardMatcherTest extends TestCase {

    public void testGlobList() {
        WildcardMatcher m = new WildcardMatcher("com.foo.*, a.B?");
        assertTrue(m.matches("com.foo.Bar"));
        assertTrue(m.matches("com.foo.bar.Baz$1"));
        // The dot after foo in the pattern is literal, so com.foobar does not fit com.foo.*.
        assertFalse(m.matches("com.foobar.X"));
        assertTrue(m.matches("a.B1"));
        assertFalse(m.matches("a.B12"));
        assertFalse(m.matches("xa.B1"));
    }

    public void testEmptyListMatchesNoClass() {
        assertFalse(new WildcardMatcher("").matches("a.B"));
    }
}
