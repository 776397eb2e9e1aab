package com.lanvotro.standalone.common.diagnostics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

import junit.framework.TestCase;

public class DiagnosticsXmlTest extends TestCase {
    private File dir;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("diagxml").toFile();
        Reporter.clearAll();
    }

    protected void tearDown() {
        Reporter.clearAll();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    static Throwable nestedError() {
        try {
            try {
                throw new IllegalStateException("inner");
            } catch (IllegalStateException e) {
                throw new IOException("outer", e);
            }
        } catch (IOException e) {
            return e;
        }
    }

    public void testReportedValuesSurviveSaveAndRead() throws Exception {
        MethodSignature method = new MethodSignature("com.foo.Bar.baz(java.lang.String s, int i)");
        Reporter.of("coverage.final", TypeRef.of("com.foo.Bar")).reportRatio(3, 4);
        Reporter.of("test.created").reportValue(2.5);
        Reporter.of("config.path").reportText("/tmp/x");
        Reporter.of("log.severe.error").reportError("Failure to parse", nestedError());
        Reporter security = Reporter.of("security.violations", method);
        security.appendText("denied 1");
        security.appendUniqueText("denied 2");
        security.appendUniqueText("denied 2");
        Map before = new HashMap(Reporter.getAll());

        File xml = new File(dir, "diagnostics.xml");
        File report = new File(dir, "diagnostics.txt");
        new DiagnosticsXml().save(xml, report);
        DiagnosticSummary summary = DiagnosticsXml.readFile(xml);

        assertEquals(before, summary.getRegistry().getAll());
        assertEquals(2, ((Diagnostic) before.get(new ProfileKey("security.violations", method))).asList().size());
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.indexOf("coverage.final [com.foo.Bar] = 3/4 (75%)") >= 0);
        assertTrue(text, text.indexOf("security.violations [com.foo.Bar.baz(") >= 0);
        assertTrue(text, text.indexOf("= denied 1; denied 2") >= 0);
    }

    public void testEscapedTextSurvivesSaveAndRead() throws Exception {
        Reporter.of("config.path").reportText("a\u0001b \ud83d\ude00 C:\\data\\");
        Reporter.of("log.severe.error").reportError("bad \u0002 input", new IllegalStateException("x\u0003y"));
        Map before = new HashMap(Reporter.getAll());
        File xml = new File(dir, "escaped.xml");
        new DiagnosticsXml().save(xml, null);
        assertEquals(before, DiagnosticsXml.readFile(xml).getRegistry().getAll());
    }

    public void testNestedElementsAreNotCollectedTwice() throws Exception {
        CompositeValue list = new CompositeValue();
        list.addChild(Reporter.ofText("a"));
        list.addChild(Reporter.ofValue(1));
        DiagnosticReport report = new DiagnosticReport(DiagnosticReport.LEVEL_HIGH, "problem", TypeRef.of("com.foo.Bar"),
                list);
        report.addDetail(new ThrowableDiagnostic("Failure", nestedError()));
        report.addAttachment(new DiagnosticBlock(1, "block", list));
        Reporter.of("log.severe.error").reportError("Failure", nestedError());
        ThrowableDiagnostic original = (ThrowableDiagnostic) Reporter.of("log.severe.error").getDiagnostic();

        DiagnosticSummary summary = null;
        File xml = new File(dir, "cycle.xml");
        DiagnosticsXml writer = new DiagnosticsXml();
        writer.addUnit(report);
        for (int cycle = 0; cycle < 2; cycle++) {
            writer.save(xml, null);
            summary = DiagnosticsXml.readFile(xml);
            writer = new DiagnosticsXml(summary);
        }
        List reports = summary.filter(Integer.MAX_VALUE, 0);
        assertEquals(1, reports.size());
        DiagnosticReport read = (DiagnosticReport) reports.get(0);
        assertEquals(2, read.getDetailArray().length);
        assertEquals(list, read.getDetailArray()[0]);
        assertEquals(1, read.getAttachments().size());
        assertEquals(1, ((DiagnosticBlock) read.getAttachments().get(0)).getDetailArray().length);
        ThrowableDiagnostic error = (ThrowableDiagnostic) summary.getRegistry().reporterFor("log.severe.error")
                .getDiagnostic();
        assertEquals(original.getFrames().length, error.getFrames().length);
        assertEquals(original.getCause().getFrames().length, error.getCause().getFrames().length);
        assertEquals(original.toString(), error.toString());
    }

    public void testMalformedFile() throws Exception {
        File bad = new File(dir, "bad.xml");
        Files.write(bad.toPath(), "<diagnostics><reports>".getBytes());
        try {
            DiagnosticsXml.readFile(bad);
            fail();
        } catch (DiagnosticsException expected) {
            assertEquals("Malformed diagnostics XML", expected.getMessage());
        }
    }
}
