package com.lanvotro.standalone.common.diagnostics;

/**
 * Selects registry entries by their key.
 */
interface ReporterFilter {
    boolean accept(ProfileKey key);
}
