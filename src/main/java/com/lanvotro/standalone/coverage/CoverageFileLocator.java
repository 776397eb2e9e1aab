/*
 * Contract that maps a file name to a temporary File or a data File, and reports readiness.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;

public interface CoverageFileLocator {
  File getTempFile(String fileName);
  File getDataFile(String fileName);
  boolean isReady();
}
