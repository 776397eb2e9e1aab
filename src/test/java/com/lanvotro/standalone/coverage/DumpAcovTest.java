/*
 * Writes a .acov with two methods and three points of set statuses, then runs DumpAcov in a
 * separate Java process twice, once given the file path and once the class name; both outputs must
 * be identical. The text is checked for the class header, raw points with kind, line and status,
 * filtered points, per-method reached/total counts and a final total of 2/3.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;

import junit.framework.TestCase;

public class DumpAcovTest extends TestCase {

    private File dir;

    protected void setUp() throws Exception {
        dir = CompiledClasses.tempDir();
    }

    protected void tearDown() {
        CompiledClasses.delete(dir);
    }

    public void testPrintsPointsAndTotals() throws Exception {
        ClassCoverage cc = new ClassCoverage("dumpt.Sample", dir);
        cc.addMethod("run.()V", false);
        cc.addMethod("check.(I)Z", false);
        int[][] points = {{0, 0, 0, 10, 3}, {2, 1, 1, 20, 2}, {1, 4, 1, 20, 2}};
        for (int i = 0; i < points.length; i++) {
            CoverageData pt = new CoverageData(points[i][0], points[i][1], points[i][2], points[i][3]);
            pt.setStatus(points[i][4]);
            cc.addPoint(pt);
        }
        cc.write();

        String file = cc.locateCoverageFile().getPath();
        JavaProcess byFile = JavaProcess.run(dir, DumpAcov.class.getName(), new String[] {file});
        JavaProcess byName = JavaProcess.run(dir, DumpAcov.class.getName(), new String[] {"dumpt.Sample"});

        assertEquals(byFile.output, 0, byFile.exitCode);
        // Looking up by class name must find the same file as the explicit path, so the two
        // outputs must match exactly.
        assertEquals(byFile.output, byName.output);
        String out = byName.output;
        assertTrue(out, out.startsWith("Class: dumpt.Sample\n"));
        assertTrue(out, out.indexOf("\nRaw points:\n0: ") > 0);
        assertTrue(out, out.indexOf(" @0 LINE line 10 3\n") > 0);
        assertTrue(out, out.indexOf(" @1 BEGIN line 20 2\n") > 0);
        assertTrue(out, out.indexOf(" @4 END line 20 2\n") > 0);
        assertTrue(out, out.indexOf("\nFiltered points:\n") > 0);
        // In the filtered list the BEGIN point is expected with status 0, although it was stored
        // with status 2.
        assertTrue(out, out.indexOf(" @1 BEGIN line 20 0\n") > 0);
        assertTrue(out, out.indexOf(": 1/1\n") > 0);
        assertTrue(out, out.indexOf(": 1/2\n") > 0);
        assertTrue(out, out.endsWith("Total: 2/3\n"));
    }
}
