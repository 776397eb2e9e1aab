package com.lanvotro.standalone.common.diagnostics;

/**
 * Decides whether a block's subject belongs to a given tag (run) when a merged report is split per tag.
 */
public interface Repository {
    boolean matches(String subject, String target);
}
