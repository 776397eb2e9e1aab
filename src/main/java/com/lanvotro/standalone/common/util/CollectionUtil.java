package com.lanvotro.standalone.common.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /** Adds the non-null elements of the array to the collection. */
    public static void addNonNull(Collection collection, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                collection.add(array[i]);
            }
        }
    }
}
