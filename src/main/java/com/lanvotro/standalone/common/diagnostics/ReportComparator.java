/*
 * Sorts diagnostic reports so higher levels come first; within one level, lower serial numbers
 * come first.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.Comparator;

/**
 * Orders reports by level, highest first, then by serial number.
 */
class ReportComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        DiagnosticReport a = (DiagnosticReport) o1;
        DiagnosticReport b = (DiagnosticReport) o2;
        if (a.getLevel() != b.getLevel()) {
            // Compares the values instead of subtracting them, so extreme values still give the
            // right sign.
            return a.getLevel() > b.getLevel() ? -1 : 1;
        }
        return a.getSerial() < b.getSerial() ? -1 : (a.getSerial() == b.getSerial() ? 0 : 1);
    }
}
