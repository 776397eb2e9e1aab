package com.lanvotro.standalone.common.util;

/**
 * Something whose cached state can be cleared.
 */
public interface Clearable {
    /**
     * Takes no arguments; what counts as cached is up to each implementer.
     */
    void clear();
}
