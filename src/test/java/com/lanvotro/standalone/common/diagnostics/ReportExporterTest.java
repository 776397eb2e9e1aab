/*
 * Merges diagnostics files into one through ReportExporter and checks how each kind of value
 * combines. Ratios add both numerator and denominator, numbers add, and differing texts become a
 * list while equal texts stay single. Reports with the same key collapse into one with an
 * occurrence count. Inputs may be given as a File or a path String, the same file counts again
 * each time it is listed, and a missing file is recorded under missing.report. ClusterMerger must
 * keep the higher level when it merges reports.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanvotro.standalone.common.types.TypeRef;

import junit.framework.TestCase;

public class ReportExporterTest extends TestCase {
    private File dir;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("diagmerge").toFile();
    }

    protected void tearDown() {
        Reporter.clearAll();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    /**
     * The shared Reporter registry is cleared first so each file holds only this call's values:
     * covered/4 for com.foo.Bar, the value 2, the version text and one high-level report.
     */
    private File write(String name, int covered, String version) throws Exception {
        Reporter.clearAll();
        TypeRef bar = TypeRef.of("com.foo.Bar");
        Reporter.of("coverage.final", bar).reportRatio(covered, 4);
        Reporter.of("test.created").reportValue(2);
        Reporter.of("lanvotro.version").reportText(version);
        DiagnosticsXml xml = new DiagnosticsXml();
        xml.addUnit(new DiagnosticReport(DiagnosticReport.LEVEL_HIGH, "problem", bar, Reporter.ofText("x")));
        File f = new File(dir, name);
        xml.save(f, null);
        return f;
    }

    private static Diagnostic value(DiagnosticSummary summary, String key) {
        // Takes the first value of the filtered map, which assumes the key was reported once.
        return (Diagnostic) summary.getRegistry().filterByName(key).values().iterator().next();
    }

    public void testTwoFilesMergedGiveSummedCounts() throws Exception {
        File a = write("a.xml", 3, "1.0");
        File b = write("b.xml", 1, "1.1");
        File merged = new ReportExporter(Arrays.asList(new Object[] {a, b.getPath()})).export(dir);
        DiagnosticSummary summary = DiagnosticsXml.readFile(merged);
        // 3/4 plus 1/4 gives 4/8, not 4/4, because the denominators are summed too.
        assertEquals(new FractionDiagnostic(4, 8), value(summary, "coverage.final"));
        // The value 2 from each file sums to 4.
        assertEquals(4.0, value(summary, "test.created").getValue(), 0);
        assertEquals(Arrays.asList(new Object[] {Reporter.ofText("1.0"), Reporter.ofText("1.1")}),
                value(summary, "lanvotro.version").asList());
        List reports = summary.filter(Integer.MAX_VALUE, 0);
        assertEquals(1, reports.size());
        // The unknown key shows with its exclamation mark, followed by the count of reports merged
        // into it.
        assertEquals("!problem (2 occurrences)", ((DiagnosticReport) reports.get(0)).describe());
    }

    public void testMergedReportTakesTopLevel() {
        TypeRef bar = TypeRef.of("com.foo.Bar");
        List items = new ArrayList(Arrays.asList(new Object[] {
                new DiagnosticReport(DiagnosticReport.LEVEL_LOW, "problem", bar, Reporter.ofText("low")),
                new DiagnosticReport(DiagnosticReport.LEVEL_HIGH, "problem", bar, Reporter.ofText("high"))}));
        // After process, the first item must be at LEVEL_HIGH even though the low-level report was
        // listed first.
        new ClusterMerger(items, 2, null).process();
        assertEquals(DiagnosticReport.LEVEL_HIGH, ((DiagnosticReport) items.get(0)).getLevel());
    }

    public void testSameFileTwiceAndMissingFile() throws Exception {
        File a = write("a.xml", 3, "1.0");
        File missing = new File(dir, "missing.xml");
        DiagnosticSummary summary = new ReportExporter(Arrays.asList(new Object[] {a, a, missing})).collectReports();
        // The same file read twice adds 3/4 and 3/4, giving 6/8.
        assertEquals(new FractionDiagnostic(6, 8), value(summary, "coverage.final"));
        // Equal version texts from the two readings stay one text rather than becoming a list.
        assertEquals(Reporter.ofText("1.0"), value(summary, "lanvotro.version"));
        // The missing file does not stop the merge; its path is recorded as text under
        // missing.report.
        assertEquals(Reporter.ofText(missing.toString()), value(summary, "missing.report"));
    }
}
