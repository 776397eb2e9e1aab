/*
 * Merges diagnostic results from many sources into one summary and can write that summary to a
 * temporary XML file. Sources come as a map from tag to a collection of File, path String or
 * DiagnosticSummary objects. collectReports loads each source, folds its registry into a merged
 * one, tags each of its reports with the map key, and then hands the whole list to ClusterMerger.
 * A source that fails to load is noted in the merged registry and logged, and the loop moves on. A
 * cancel stops the loop between map entries, and export then returns null.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

public class ReportExporter {
    /**
     * Maps each tag to a collection of sources; the map passed in is kept as is, not copied.
     */
    private final Map map;

    private volatile boolean cancelled;

    private final Repository repository;

    public ReportExporter(Collection files) {
        this.map = new HashMap();
        // A plain collection of sources is filed under the single tag "default".
        this.map.put(strings[5], files);
        this.repository = new DefaultRepository(null);
    }

    public ReportExporter(Map map) {
        this.map = map;
        this.repository = new DefaultRepository(null);
    }

    public ReportExporter(Map map, Repository repository) {
        this.map = map;
        this.repository = repository;
    }

    public File export(File approximateFilePath) throws IOException, DiagnosticsException {
        DiagnosticSummary out = collectReports();
        // If cancel was called during collection, nothing is written and the caller gets null.
        if (this.cancelled) {
            return null;
        }

        File f = createTempReportFile(approximateFilePath);
        DiagnosticsXml xml = new DiagnosticsXml(out);
        xml.save(f, null);
        return f;
    }

    public DiagnosticSummary collectReports() {
        List all = new ArrayList();
        DiagnosticRegistry merged = new DiagnosticRegistry();
        // Counts every source attempted, including ones that fail to load, and is passed to
        // ClusterMerger.
        int fileCount = 0;
        collector: for (Iterator iter = this.map.entrySet().iterator(); iter.hasNext();) {
            if (this.cancelled) {
                break collector;
            }
            Map.Entry entry = (Map.Entry) iter.next();
            String tag = (String) entry.getKey();
            for (Iterator iterator = ((Collection) entry.getValue()).iterator(); iterator.hasNext();) {
                fileCount++;
                Object file = iterator.next();
                try {
                    DiagnosticSummary report = toReport(file);
                    DiagnosticRegistry registry = report.getRegistry();
                    // This compares the number of tags, not files, so three tags of 500 files each
                    // still have their coverage merged.
                    if (this.map.size() < 100) {
                        new CoverageMerger(merged, registry).mergeAll();
                    }
                    for (Iterator diag = report.filter(Integer.MAX_VALUE, 0).iterator(); diag
                            .hasNext();) {
                        DiagnosticReport r = (DiagnosticReport) diag.next();
                        // Replaces any tag the report already had and pushes the new tag to its
                        // attachments.
                        r.setTag(tag);
                        all.add(r);
                    }
                } catch (Exception e) {
                    // Records the string form of the failed source under the missing.report
                    // reporter, so the summary shows which source was skipped.
                    merged.reporterFor(strings[1]).appendText(String.valueOf(file));
                    LoggingConfig.getLogger(strings[2]).log(CustomLevel.WARNING, strings[0], e);
                }
            }
        }
        // Runs even after a cancel, so a partial list is still processed.
        new ClusterMerger(all, fileCount, this.repository).process();
        return new DiagnosticSummary(all, null, merged);
    }

    private DiagnosticSummary toReport(Object file) throws DiagnosticsException, IOException {
        DiagnosticSummary out;
        if (file instanceof File) {
            out = DiagnosticsXml.readFile((File) file);
        } else if (file instanceof String) {
            out = DiagnosticsXml.readFile(new File(((String) file)));
        } else if (file instanceof DiagnosticSummary) {
            out = (DiagnosticSummary) file;
        } else {
            // Other types throw here, and collectReports catches and logs them like a read
            // failure; a null entry also fails here, with a NullPointerException.
            throw new IllegalArgumentException(file.getClass().getName());
        }
        return out;
    }

    public void cancel() {
        this.cancelled = true;
    }

    static File createTempReportFile(File dir) throws IOException {
        // The name is "diagnostics" followed by generated characters and ".xml"; a null dir means
        // the system temp directory.
        File f = File.createTempFile(strings[4], strings[3], dir); //$NON-NLS-1$
        // The file is removed when the JVM exits normally, so a caller must copy it to keep it.
        f.deleteOnExit();
        return f;
    }

    private static String[] strings = new String[] { "Cannot read diagnostics file",
            "missing.report", "diagnostics",
            ".xml", "diagnostics",
            "default" };

    // Decodes a string constant by XOR with a repeating five-key sequence.
    private static String decodeString(char[] chars) {
        for (int c = 0, len = chars.length; c < len; c++) {
            switch (c % 5) {
            case 0:
                chars[c] ^= 117;
                break;
            case 1:
                chars[c] ^= 14;
                break;
            case 2:
                chars[c] ^= 110;
                break;
            case 3:
                chars[c] ^= 11;
                break;
            default:
                chars[c] ^= 57;
                break;
            }
        }
        return new String(chars).intern();
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 57;
        }
        return chars;
    }
}
