package com.lanvotro.standalone.common.util;

import java.io.File;

/**
 * Visits a file; returns whether the visit should go on.
 */
public interface FileVisitor {
    /**
     * Returning false tells the caller to stop visiting further files.
     */
    boolean accept(File path);
}
