/*
 * Checks three things: that a class resource resolves to the jar or class directory it was loaded
 * from, that paths are made relative to a base, and that Log warnings reach standard error.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import junit.framework.TestCase;

public class ResourceLocationTest extends TestCase {
    public void testResourceFileIsItsJarOrClassDirectory() {
        // For a class packed in a jar, the result is the jar file itself, the same location that
        // JarFinder reports.
        File jar = (File) FileUtils.getResourceFile(TestCase.class.getResource("TestCase.class"), "junit/framework/TestCase.class");
        assertEquals(new File(JarFinder.getLocation(TestCase.class)), jar);
        String name = "com/lanvotro/standalone/common/util/Version.class";
        File dir = (File) FileUtils.getResourceFile(Version.class.getClassLoader().getResource(name), name);
        // Version may load from a jar or from a classes directory depending on how the tests run,
        // so either form is accepted.
        assertTrue(dir.isFile() || new File(dir, name).isFile());
    }

    public void testRelativePath() {
        assertEquals("b/c.txt", new RelativePath("/a", "/a/b/c.txt").getRelativePath());
        // A path outside the base comes back unchanged.
        assertEquals("/x/c.txt", new RelativePath("/a/", "/x/c.txt").getRelativePath());
        // "/ab" shares the text prefix "/a" but is not under it, so the check works on whole path
        // segments.
        assertFalse(new RelativePath("/a", "/ab/c.txt").isUnderBase());
    }

    public void testLogWritesToStandardError() {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so a failing call cannot
        // leave the stream replaced.
        System.setErr(new PrintStream(err, true));
        try {
            Log.getLogger().warning("resource lookup failed");
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().indexOf("resource lookup failed") >= 0);
    }
}
