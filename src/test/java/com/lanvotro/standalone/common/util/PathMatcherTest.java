/*
 * Checks PathMatcher's shared instance on glob paths: ** spans any number of directories including
 * none, * and ? stay inside one segment, and a leading slash must appear in both pattern and path.
 */
package com.lanvotro.standalone.common.util;

import junit.framework.TestCase;

public class PathMatcherTest extends TestCase {
    private final PathMatcher m = PathMatcher.getInstance();

    public void testMatchesAndRejectsPaths() {
        assertTrue(m.matchesPath("src/**/*.java", "src/com/x/A.java"));
        assertFalse(m.matchesPath("src/**/*.java", "test/com/x/A.java"));
    }

    public void testWildcardRules() {
        // ** also matches zero directories, so "/a/c.txt" fits.
        assertTrue(m.matchesPath("/a/**/c.txt", "/a/c.txt"));
        assertTrue(m.matchesPath("/a/**", "/a/b/c"));
        assertFalse(m.matchesPath("/a/*/c.txt", "/a/b/x/c.txt"));
        assertTrue(m.matchesPath("/a/?.txt", "/a/b.txt"));
        assertFalse(m.matchesPath("/a/?.txt", "/a/bb.txt"));
        // A pattern without a leading slash does not match an absolute path.
        assertFalse(m.matchesPath("a/b", "/a/b"));
        assertTrue(m.matchesPath("**/b/**/d", "a/b/c/d"));
        assertFalse(m.matchesPath("**/b/**/d", "a/c/d"));
        assertTrue(m.hasWildcard("a/*.txt"));
        assertFalse(m.hasWildcard("a/b.txt"));
    }
}
