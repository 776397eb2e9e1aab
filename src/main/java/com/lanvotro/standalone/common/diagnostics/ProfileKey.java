/*
 * Immutable key made of a name, a type and a method. equals and hashCode compare all three fields
 * with null handling, so equal keys can be used as map keys. The method constructor also records
 * the method's owner as the type, so a key built from a method also matches a type filter on that
 * owner.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

/**
 * The key a diagnostic is reported under: a name and an optional type or method.
 */
public final class ProfileKey {
    private final String key;
    private final TypeRef type;
    private final MethodSignature method;

    public ProfileKey(String key) {
        // The cast selects the type constructor; a bare null would be ambiguous between the two
        // two-argument constructors.
        this(key, (TypeRef) null);
    }

    public ProfileKey(String key, TypeRef type) {
        this.key = key;
        this.type = type;
        this.method = null;
    }

    public ProfileKey(String key, MethodSignature method) {
        this.key = key;
        this.type = method == null ? null : method.getOwner();
        this.method = method;
    }

    public String getKey() {
        return key;
    }

    public TypeRef getType() {
        return type;
    }

    public MethodSignature getMethod() {
        return method;
    }

    public int hashCode() {
        // Weights 31 and 17 mix the three hashes, and a null field counts as 0.
        return (key == null ? 0 : key.hashCode()) * 31 + (type == null ? 0 : type.hashCode()) * 17
                + (method == null ? 0 : method.hashCode());
    }

    public boolean equals(Object o) {
        if (!(o instanceof ProfileKey)) {
            return false;
        }
        ProfileKey that = (ProfileKey) o;
        return same(key, that.key) && same(type, that.type) && same(method, that.method);
    }

    private static boolean same(Object a, Object b) {
        // Null-aware equality: two nulls are equal, but null and non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        // Shows the method when one is present, otherwise the type, otherwise the bare name.
        return method != null ? key + " " + method : type != null ? key + " " + type : key;
    }
}
