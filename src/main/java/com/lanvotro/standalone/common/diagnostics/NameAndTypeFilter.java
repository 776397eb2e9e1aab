package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.TypeRef;

/**
 * Accepts keys with both the given name and the given type.
 */
class NameAndTypeFilter implements ReporterFilter {
    private final String name;
    private final TypeRef type;

    NameAndTypeFilter(String name, TypeRef type) {
        this.name = name;
        this.type = type;
    }

    public boolean accept(ProfileKey key) {
        return name.equals(key.getKey()) && type != null && type.equals(key.getType());
    }
}
