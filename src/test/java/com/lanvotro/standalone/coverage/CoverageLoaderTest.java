/*
 * Compiles one small class and instruments it to get stored coverage, writes a one-point coverage
 * file for a nested name, then loads both through CoverageLoader with a locator that maps every
 * name to the compiled Sample.class. Sample's stored points must load back unchanged, while the
 * nested class must appear with a null value and mark the result incomplete.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import junit.framework.TestCase;

public class CoverageLoaderTest extends TestCase {

    private File root;

    protected void setUp() throws Exception {
        root = CompiledClasses.tempDir();
    }

    protected void tearDown() {
        CompiledClasses.delete(root);
    }

    public void testLoadsValidAndRejectsIncompatibleCoverage() throws Exception {
        // The ternary in twice gives the class branch points as well as line points.
        final File classes = CompiledClasses.compile(new File(root, "classes"), new String[] {"ld/Sample",
                "package ld;\npublic class Sample {\n    int twice(int x) { return x > 0 ? 2 * x : 0; }\n}\n"});
        File dataDir = new File(root, "coverage");
        byte[] bytes = Files.readAllBytes(new File(classes, "ld/Sample.class").toPath());
        ClassInfoRegistry registry = new ClassInfoRegistry();
        registry.registerBytes(bytes);
        ClassCoverage stored = new ClassCoverage("ld.Sample", dataDir);
        // Instrumenting fills stored with the class's points; the instrumented bytes returned are
        // not used, only the .acov written next.
        InstrumenterChain.create(registry, stored, Logger.getAnonymousLogger()).instrument(bytes);
        stored.write();
        CoverageManagerTest.storeCoverage("ld.Sample$Other", dataDir, 1);
        // Each lookup resolves to Sample.class, so the coverage stored for ld.Sample$Other is
        // checked against Sample's bytes, not its own.
        CoverageFileLocator locator = new CoverageFileLocator() {
            public File getTempFile(String name) {
                return getDataFile(name);
            }
            public File getDataFile(String name) {
                return new File(classes, "ld/Sample.class");
            }
            public boolean isReady() {
                return true;
            }
        };

        // Only ld.Sample is named, yet the result is expected to hold ld.Sample$Other as well, as
        // a key mapped to null.
        CoverageResult result = CoverageLoader.loadCoverage(new String[] {"ld.Sample"}, dataDir, locator);

        ClassCoverage loaded = (ClassCoverage) result.getClasses().get("ld.Sample");
        assertEquals(stored.getRawPoints().size(), loaded.getRawPoints().size());
        assertTrue(result.getClasses().containsKey("ld.Sample$Other"));
        assertNull(result.getClasses().get("ld.Sample$Other"));
        assertFalse(result.isComplete());
    }
}
