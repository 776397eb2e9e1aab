/*
 * Runs JarFinder's main as a separate Java process against a temporary directory holding one jar
 * and one empty file. Each call reports the exit status and the last output line. The test checks
 * four cases: an entry that is found, an entry that is absent, a directory that does not exist,
 * and a path that is a plain file.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

public class JarFinderTest extends TestCase {
    /**
     * Starts the same java binary with this run's class path, so JarFinder's main runs in its own
     * process; stderr is merged into stdout so one stream holds all output.
     */
    private static String run(String entry, File dir) throws Exception {
        Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), JarFinder.class.getName(), entry, dir.getPath()})
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // Returns "status:lastline", for example "0:Not found", where only the text after the
        // final newline is kept so earlier output lines are ignored.
        return p.waitFor() + ":" + out.substring(out.lastIndexOf('\n') + 1);
    }

    public void testMainFindsJarOfEntryAndReportsAbsenceAndWrongDirectory() throws Exception {
        // createTempFile reserves a unique name; deleting it and calling mkdir turns that name
        // into a directory.
        File dir = File.createTempFile("jarfinder", "");
        dir.delete();
        dir.mkdir();
        File jar = new File(dir, "b.jar");
        File broken = new File(dir, "broken.jar");
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
            zip.putNextEntry(new ZipEntry("y/Two.txt"));
            zip.close();
            // broken.jar is a zero-byte file, and the assertions still expect a clean "Found in"
            // or "Not found" result beside it.
            new FileOutputStream(broken).close();
            assertEquals("0:Found in: " + jar.getAbsolutePath(), run("y/Two.txt", dir));
            assertEquals("0:Not found", run("z/Three.txt", dir));
            // Exit status 1 means the path does not exist, while 2 on the next line means it
            // exists but is not a directory.
            assertEquals("1:" + new File(dir, "no") + " does not exist", run("x", new File(dir, "no")));
            assertEquals("2:" + jar + " is not a directory", run("x", jar));
        } finally {
            // The files are deleted before the directory because File.delete removes only an empty
            // directory.
            jar.delete();
            broken.delete();
            dir.delete();
        }
    }
}
