package com.lanvotro.standalone.common.util;

/**
 * Argument and state checks.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /** Throws NullPointerException naming what is null. */
    public static void checkNotNull(String what, Object value) {
        if (value == null) {
            throw new NullPointerException(what);
        }
    }

    /** Throws IllegalArgumentException if the two values differ. */
    public static void checkEqual(String what, int expected, int actual) {
        if (expected != actual) {
            throw new IllegalArgumentException(what + ": " + expected + " != " + actual);
        }
    }

    /** Throws IllegalStateException if the condition does not hold. */
    public static void check(String what, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(what);
        }
    }

    /** Throws IllegalStateException if a rename left the name unchanged. */
    public static void checkRename(String message, String newName, String oldName) {
        if (newName.equals(oldName)) {
            throw new IllegalStateException(message + newName);
        }
    }
}
