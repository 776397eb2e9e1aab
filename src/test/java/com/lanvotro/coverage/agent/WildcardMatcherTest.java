package com.lanvotro.coverage.agent;

import junit.framework.TestCase;

public class WildcardMatcherTest extends TestCase {

    public void testGlobList() {
        WildcardMatcher m = new WildcardMatcher("com.foo.*, a.B?");
        assertTrue(m.matches2("com.foo.Bar"));
        assertTrue(m.matches2("com.foo.bar.Baz$1"));
        assertFalse(m.matches2("com.foobar.X"));
        assertTrue(m.matches2("a.B1"));
        assertFalse(m.matches2("a.B12"));
        assertFalse(m.matches2("xa.B1"));
    }

    public void testEmptyListMatchesNoClass() {
        assertFalse(new WildcardMatcher("").matches2("a.B"));
    }
}
