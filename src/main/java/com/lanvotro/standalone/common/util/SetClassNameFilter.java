package com.lanvotro.standalone.common.util;

import java.util.Set;

/**
 * Accepts the class names contained in a set.
 */
class SetClassNameFilter implements ClassNameFilter {
    private final Set names;

    SetClassNameFilter(Set names) {
        this.names = names;
    }

    public boolean accept(String className) {
        return names.contains(className);
    }
}
