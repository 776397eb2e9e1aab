package com.lanvotro.standalone.common.util;

import java.util.logging.Logger;

/**
 * A NamedMap read back by {@link NamedMap#parse}.
 */
class ParsedNamedMap extends NamedMap {
    ParsedNamedMap(String name, Logger log) {
        // This subclass always passes null as the third constructor argument.
        super(name, log, null);
    }
}
