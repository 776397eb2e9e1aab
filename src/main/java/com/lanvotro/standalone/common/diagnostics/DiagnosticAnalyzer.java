package com.lanvotro.standalone.common.diagnostics;

import java.io.File;

/**
 * Called for each diagnostics file found.
 */
interface DiagnosticAnalyzer {
    void analyze(File file) throws Exception;
}
