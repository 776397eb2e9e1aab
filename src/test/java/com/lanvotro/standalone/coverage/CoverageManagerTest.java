/*
 * Tests CoverageManager's static registry of per-class counter arrays together with ClassCoverage
 * files. The registry is shared by all tests, so tearDown unregisters both class names this suite
 * registers before deleting the temp directory; otherwise an array registered in one test would
 * still be returned in the next. storeCoverage is also used by CoverageLoaderTest to write a .acov
 * with one method and a chosen number of line points.
 */
package com.lanvotro.standalone.coverage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import junit.framework.TestCase;

public class CoverageManagerTest extends TestCase {

    private File dir;

    protected void setUp() throws Exception {
        dir = CompiledClasses.tempDir();
    }

    protected void tearDown() {
        CoverageManager.unregister("cmt.Stored");
        CoverageManager.unregister("cmt.Snap");
        CompiledClasses.delete(dir);
    }

    /** Writes the .acov of a class with one method and the given number of line points. */
    static ClassCoverage storeCoverage(String className, File dir, int points) throws IOException {
        ClassCoverage cc = new ClassCoverage(className, dir);
        // The method key joins name and descriptor with a dot, e.g. run.()V.
        cc.addMethod("run.()V", false);
        for (int i = 0; i < points; i++) {
            cc.addPoint(new CoverageData(0, i, 0, 10 + i));
        }
        cc.write();
        return cc;
    }

    public void testSaveAllCoverageStoresTheCounters() throws IOException {
        CoverageManager.setCoverageDir(dir);
        storeCoverage("cmt.Stored", dir, 2);
        // Registered under the slash form; getCoverage and removeCoverage below use the dotted
        // form for the same class.
        int[] counters = CoverageManager.registerClass("cmt/Stored", 2);
        CoverageManager.increment(counters, 1);
        CoverageManager.increment(counters, 1);

        // Saving is expected to write a -master-.acov file in dir besides the per-class files.
        CoverageManager.saveAllCoverage(false, dir);

        assertTrue(new File(dir, "-master-.acov").exists());
        ClassCoverage stored = new ClassCoverage("cmt.Stored", dir);
        stored.read();
        // Point 0 was never incremented and reads back 0; point 1 was incremented twice and reads
        // back 2.
        assertEquals(0, stored.getCounters()[0]);
        assertEquals(2, stored.getCounters()[1]);
        assertEquals(1, CoverageManager.getCoverage("cmt.Stored", true).getTotalCoverage()[1]);

        CoverageManager.removeCoverage("cmt.Stored");
        // removeCoverage must delete the class's .acov file from disk, not only drop it from
        // memory.
        assertFalse(stored.locateCoverageFile().exists());
    }

    public void testSnapshotRestoreResetAndDump() {
        int[] counters = CoverageManager.registerClass("cmt/Snap", 3);
        // The dotted and slash forms of one name return the same array when the count is
        // unchanged.
        assertSame(counters, CoverageManager.registerClass("cmt.Snap", 3));
        CoverageManager.increment(counters, 0);
        Map snapshot = CoverageManager.getCoverageSnapshot();
        assertEquals(1, ((int[]) snapshot.get("cmt.Snap"))[0]);

        // clearCounters zeroes the registered array in place; restoring puts 1 back into that same
        // array, so the snapshot kept its own copy.
        CoverageManager.clearCounters();
        assertEquals(0, counters[0]);
        CoverageManager.restoreCoverageSnapshot(snapshot);
        assertEquals(1, counters[0]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoverageManager.dumpCoverage(out);
        // Line endings are normalized so the check works with either separator; the dump lists the
        // class name, then one tab-indented line per counter.
        String dump = out.toString().replace("\r\n", "\n");
        assertTrue(dump, dump.indexOf("cmt.Snap\n\t1\n\t0\n\t0\n") >= 0);
    }

    public void testProbeCountChangeAndSaturation() {
        int[] counters = CoverageManager.registerClass("cmt/Snap", 1);
        counters[0] = Integer.MAX_VALUE;
        // The counter is expected to stay at Integer.MAX_VALUE instead of wrapping to a negative
        // number.
        CoverageManager.increment(counters, 0);
        assertEquals(Integer.MAX_VALUE, counters[0]);

        // Registering with a different count gives a new zeroed array, e.g. one slot holding
        // MAX_VALUE becomes two slots of 0, and getCounters returns the new array.
        int[] resized = CoverageManager.registerClass("cmt/Snap", 2);
        assertEquals(2, resized.length);
        assertEquals(0, resized[0]);
        assertSame(resized, CoverageManager.getCounters("cmt.Snap"));
    }

    public void testFilteredPointsLeaveTheStoredCounters() throws IOException {
        ClassCoverage cc = new ClassCoverage("cmt.Lines", dir);
        cc.addMethod("run.()V", false);
        cc.addPoint(new CoverageData(0, 0, 0, 10));
        cc.addPoint(new CoverageData(0, 3, 0, 10));
        // updateReached is given 0 hits for the first point and 4 for the second; only the second
        // stays in getPoints, while the stored counters keep both values.
        cc.updateReached(new int[] {0, 4});
        assertEquals(1, cc.getPoints().size());
        assertEquals(4, ((CoverageData) cc.getPoints().get(0)).getStatus());
        cc.write();
        ClassCoverage stored = new ClassCoverage("cmt.Lines", dir);
        stored.read();
        assertEquals("[0, 4]", Arrays.toString(stored.getCounters()));
    }

    public void testUnknownMethodGetsASignature() {
        ClassCoverage cc = new ClassCoverage("cmt.Methods", dir);
        // A null method entry gets the placeholder signature <unknown>().
        cc.setMethods(new String[] {"run.()V", null});
        assertEquals("<unknown>()", cc.getMethodSignatures()[1].getSignatureTypes());
    }

    public void testWriteReportsIOErrors() throws IOException {
        File notADir = new File(dir, "file");
        notADir.createNewFile();
        // A plain file is given as the coverage directory, so write cannot create its file there
        // and must throw IOException rather than fail silently.
        ClassCoverage cc = new ClassCoverage("cmt.Broken", notADir);
        try {
            cc.write();
            fail("expected IOException");
        } catch (IOException expected) {
        }
    }
}
