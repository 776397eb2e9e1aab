/*
 * Checks that DiagnosticFileFilter accepts each file it is offered. Of these files it passes only
 * run1.xml and run2.xml to its analyzer, in the order offered, and skips summary.xml and
 * notes.txt.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class DiagnosticFileFilterTest extends TestCase {

    public void testOnlyDiagnosticsFilesAreAnalyzed() {
        final List seen = new ArrayList();
        DiagnosticFileFilter filter = new DiagnosticFileFilter(new DiagnosticAnalyzer() {
            public void analyze(File file) {
                seen.add(file.getName());
            }
        });
        String[] names = {"run1.xml", "summary.xml", "notes.txt", "run2.xml"};
        for (int i = 0; i < names.length; i++) {
            // accept returns true even for the skipped files, so the filtering shows only in what
            // the analyzer received.
            assertTrue(filter.accept(new File(names[i])));
        }
        assertEquals("[run1.xml, run2.xml]", seen.toString());
    }
}
