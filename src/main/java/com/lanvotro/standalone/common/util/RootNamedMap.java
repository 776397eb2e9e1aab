package com.lanvotro.standalone.common.util;

import java.util.logging.Logger;

/**
 * A NamedMap begun by {@link NamedMap#begin}.
 */
class RootNamedMap extends NamedMap {
    RootNamedMap(String name, Logger log) {
        // This subclass always passes null as the third constructor argument.
        super(name, log, null);
    }
}
