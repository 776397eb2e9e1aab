package com.lanvotro.lib;

/**
 * Marker for classes whose names must stay as they are.
 */
public interface NoObfuscation {
}
