/*
 * Checks SourceLine in two ways: coverage points added to a ClassCoverage are spread onto the
 * lines read from a small source file and described as branch and hit counts, and merging a line
 * with the next one swaps the statuses of a begin and end point pair, depending on the condition
 * text.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import junit.framework.TestCase;

public class SourceLineTest extends TestCase {

    public void testPointsGoToTheirLinesAndDescribeTheirHits() throws IOException {
        File dir = CompiledClasses.tempDir();
        File src = new File(dir, "Calc.java");
        Writer w = new OutputStreamWriter(new FileOutputStream(src), "UTF-8");
        // The source has six newline-terminated lines, so readLines is expected to return exactly
        // six entries with no empty trailing one; the if is on lines[2] and return 0 on lines[3].
        w.write("class Calc {\n  int f(boolean a, boolean b) {\n    if (a && b) return 1;\n    return 0;\n  }\n}\n");
        w.close();
        SourceLine[] lines = SourceLine.readLines(src, Charset.forName("UTF-8"));
        ClassCoverage cc = new ClassCoverage("Calc", dir);
        cc.addMethod("f.(ZZ)I", false);
        cc.addPoint(new CoverageData(0, 0, 0, 3));
        cc.addPoint(new CoverageData(2, 4, 0, 3));
        cc.addPoint(new CoverageData(1, 9, 0, 3));
        cc.addPoint(new CoverageData(0, 20, 0, 4));
        cc.updateReached(new int[] {5, 5, 2, 3});
        SourceLine.distributePoints(cc, lines);
        assertEquals(6, lines.length);
        assertEquals("2/2 5x", lines[2].describe());
        assertEquals("3x", lines[3].describe());
        // lines[0], the class header, carries no point, so its description is the empty string.
        assertEquals("", lines[0].describe());
        CompiledClasses.delete(dir);
    }

    /**
     * Begin starts with status 3 and end with 0; assert and || flip them to 0/3, while assertTrue
     * and && keep 3/0.
     */
    public void testMergeSwapsNegatedConditions() {
        assertEquals("0/3", merged("assert x > 0;", ""));
        assertEquals("3/0", merged("assertTrue(x > 0);", ""));
        assertEquals("3/0", merged("if (a && b)", ""));
        assertEquals("0/3", merged("if (a || b)", ""));
        // A condition split across two lines is judged on the joined text, so "if (a" followed by
        // "|| b)" swaps just like "if (a || b)".
        assertEquals("0/3", merged("if (a", "|| b)"));
    }

    private static String merged(String text, String next) {
        SourceLine line = new SourceLine(text);
        CoverageData begin = new CoverageData(2, 0, 0, 1);
        CoverageData end = new CoverageData(1, 0, 0, 1);
        begin.setStatus(3);
        line.addPoint(begin);
        line.addPoint(end);
        line.mergeWith(new SourceLine(next));
        return begin.getStatus() + "/" + end.getStatus();
    }
}
