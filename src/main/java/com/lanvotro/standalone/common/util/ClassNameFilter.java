package com.lanvotro.standalone.common.util;

/**
 * Decides whether a full class name is known.
 */
public interface ClassNameFilter {
    /**
     * The argument is a fully qualified class name, not a simple name.
     */
    boolean accept(String className);
}
