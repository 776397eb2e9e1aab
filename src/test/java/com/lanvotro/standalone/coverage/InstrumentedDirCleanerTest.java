/*
 * Checks that clearing the instrumented class directory deletes .class files at any depth but
 * keeps other files, and that a directory that does not exist yet gets created. The cleaner uses
 * the directory given to CoverageManager's static setter, and the finally block deletes the temp
 * tree even when an assertion fails.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class InstrumentedDirCleanerTest extends TestCase {

    public void testClearsInstrumentedClassesOnlyAndCreatesAMissingDir() throws IOException {
        File dir = CompiledClasses.tempDir();
        try {
            File nested = new File(dir, "a/B.class");
            nested.getParentFile().mkdirs();
            nested.createNewFile();
            File top = new File(dir, "C.class");
            top.createNewFile();
            File other = new File(dir, "a/notes.txt");
            other.createNewFile();
            CoverageManager.setInstrumentedClassDir(dir);
            InstrumentedDirCleaner.clearInstrumentedClasses();
            assertFalse(nested.exists());
            assertFalse(top.exists());
            assertTrue(other.exists());

            File missing = new File(dir, "missing");
            CoverageManager.setInstrumentedClassDir(missing);
            InstrumentedDirCleaner.clearInstrumentedClasses();
            // The second call is given a directory that was never created and must leave it
            // existing as a directory.
            assertTrue(missing.isDirectory());
        } finally {
            CompiledClasses.delete(dir);
        }
    }
}
