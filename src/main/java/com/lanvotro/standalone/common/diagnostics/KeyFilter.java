/*
 * Tests a ProfileKey against a single criterion chosen by the constructor: key name, type or
 * method, each compared with equals.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

/**
 * Accepts keys with the given name, type or method.
 */
class KeyFilter implements ReporterFilter {
    private final String name;
    private final TypeRef type;
    private final MethodSignature method;

    KeyFilter(String name) {
        this.name = name;
        this.type = null;
        this.method = null;
    }

    KeyFilter(TypeRef type) {
        this.name = null;
        this.type = type;
        this.method = null;
    }

    KeyFilter(MethodSignature method) {
        this.name = null;
        this.type = null;
        this.method = method;
    }

    public boolean accept(ProfileKey key) {
        // Each constructor sets only one field, so only that criterion is used. A filter built
        // with a null argument has all three fields null, so it falls to the last branch and
        // rejects every key.
        if (name != null) {
            return name.equals(key.getKey());
        } else if (type != null) {
            return type.equals(key.getType());
        } else {
            return method != null && method.equals(key.getMethod());
        }
    }
}
