/*
 * Folds the diagnostics of one registry into an accumulating registry, one diagnostic name at a
 * time. mergeAll fixes, for each name, one of three rules: copyValues appends each source value
 * with appendUnique, sumValues adds numeric values, and mergeCounts adds the counts and totals of
 * fractions. The source registry is only read through filterByName, while every write goes to the
 * accumulator through newReporter, so merging several registries into one accumulator means
 * creating one merger per source and calling mergeAll on each.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class CoverageMerger {
    private final DiagnosticRegistry accumulator;
    private final DiagnosticRegistry source;
    
    /**
     * mergeAll refers to these names by position, so inserting or reordering entries changes which
     * rule each name gets; the values also repeat DiagnosticKeys literally, so the two must change
     * together.
     */
    private static final String[] strings = {
    "classpath.user",
    "user.dir",
    "helpers.mutable.static",
    "helpers.unused.methods",
    "mocks.used",
    "mockingbird.ratio",
    "java.version",
    "memory.ooms",
    "coverage.normal",
    "project.name",
    "helpers.concrete.mock",
    "helpers.thrown.exception",
    "version.mismatch",
    "helpers.used.invariants",
    "os.version",
    "agitatable.methods",
    "classpath.lanvotro",
    "compile.and.run.coverage.failure",
    "test.created",
    "security.violations",
    "classpath.extension",
    "config.path",
    "log.user",
    "helpers.unused.classes",
    "classpath.library",
    "agitated.classes",
    "helpers.unused.internal.classes",
    "clinit.error",
    "cut.clinit.error",
    "classpath.expert",
    "helpers.used.mothers",
    "missing.line.numbers",
    "mocks.unused",
    "missing.local.variables",
    "mockitator.exception",
    "helpers.unrecognized.methods",
    "missing.report",
    "coverage.final",
    "class.def.not.found",
    "lanvotro.version",
    "class.not.found",
    "log.severe.error",
    "helpers.used.classes",
    "helpers.used.observers",
    "missing.source.name",
    "os.name",
    "java.vendor",
  };
    
    public CoverageMerger(DiagnosticRegistry accumulator, DiagnosticRegistry other) {
        this.accumulator = accumulator;
        this.source = other;
    }

    public void mergeAll() {
        // Summed: agitatable.methods, agitated.classes, memory.ooms and test.created (indices 15,
        // 25, 7, 18). Fraction-merged: coverage.final, coverage.normal and mockingbird.ratio (37,
        // 8, 5). Every other call copies.
        copyValues(strings[39]);
        sumValues(strings[15]);
        sumValues(strings[25]);
        copyValues(strings[16]);
        copyValues(strings[0]);
        copyValues(strings[29]);
        copyValues(strings[20]);
        copyValues(strings[24]);
        mergeCounts(strings[37]);
        copyValues(strings[38]);
        copyValues(strings[40]);
        copyValues(strings[38]);
        copyValues(strings[27]);
        copyValues(strings[12]);
        copyValues(strings[21]);
        copyValues(strings[28]);
        copyValues(strings[10]);
        copyValues(strings[2]);
        copyValues(strings[11]);
        copyValues(strings[23]);
        copyValues(strings[26]);
        copyValues(strings[3]);
        copyValues(strings[35]);
        copyValues(strings[42]);
        copyValues(strings[30]);
        copyValues(strings[43]);
        copyValues(strings[13]);
        copyValues(strings[6]);
        copyValues(strings[46]);
        sumValues(strings[7]);
        copyValues(strings[41]);
        copyValues(strings[22]);
        copyValues(strings[17]);
        copyValues(strings[31]);
        mergeCounts(strings[8]);
        mergeCounts(strings[5]);
        copyValues(strings[33]);
        copyValues(strings[36]);
        copyValues(strings[44]);
        copyValues(strings[34]);
        copyValues(strings[4]);
        copyValues(strings[32]);
        copyValues(strings[45]);
        sumValues(strings[18]);
        copyValues(strings[14]);
        copyValues(strings[9]);
        copyValues(strings[19]);
        copyValues(strings[1]);
    }
    
    /**
     * Only FractionDiagnostic values from the source are used; other kinds under this name are
     * skipped. Example: 3/10 in the source and 5/20 in the accumulator give 8/30. If the
     * accumulator has no fraction yet, the source fraction is registered as-is.
     */
    private void mergeCounts(String key) {
        Set values = source.filterByName(key).entrySet();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ProfileKey pkey = (ProfileKey) entry.getKey();
            Diagnostic other = (Diagnostic) entry.getValue();
            if (other instanceof FractionDiagnostic) {
                Diagnostic existing = accumulator.newReporter(pkey).getDiagnostic();
                if (existing instanceof FractionDiagnostic) {
                    FractionDiagnostic a = (FractionDiagnostic) other;
                    FractionDiagnostic b = (FractionDiagnostic) existing;
                    int newCount = a.getCount() + b.getCount();
                    int newTotal = a.getTotal() + b.getTotal();
                    accumulator.newReporter(pkey).register(new FractionDiagnostic(newCount, newTotal));
                } else {
                    accumulator.newReporter(pkey).register(other);
                }
            }
        }
    }

    /**
     * A null diagnostic on either side counts as 0, so existing 4 plus source 3 reports 7, and a
     * missing accumulator entry simply takes the source value.
     */
    private void sumValues(String key) {
        Set values = source.filterByName(key).entrySet();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ProfileKey pkey = (ProfileKey) entry.getKey();
            Diagnostic other = (Diagnostic) entry.getValue();
            Diagnostic existing = accumulator.newReporter(pkey).getDiagnostic();
            double a = other == null ? 0 : other.getValue();
            double b = existing == null ? 0 : existing.getValue();
            accumulator.newReporter(pkey).reportValue(a + b);
        }
    }

    /**
     * Each value in the source is handed to appendUnique; whether it becomes a duplicate is
     * decided by the accumulator's reporter.
     */
    private void copyValues(String key) {
        Set values = source.filterByName(key).entrySet();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ProfileKey pkey = (ProfileKey) entry.getKey();
            Diagnostic other = (Diagnostic) entry.getValue();
            accumulator.newReporter(pkey).appendUnique(other);
        }
    }

    // Everything below this line is obfuscation crap

    private static char[] scramble(String string) {
        // Hide literal strings from the bytecode
        char[] chars = string.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x35;
        return chars;
    }

    private static String unscramble(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 0x18; break;
                case 1: chars[i] ^= 0x36; break;
                case 2: chars[i] ^= 0x31; break;
                case 3: chars[i] ^= 0x1b; break;
                default: chars[i] ^= 0x35; break;
            }
        }
        return new String(chars).intern();
    }
}
