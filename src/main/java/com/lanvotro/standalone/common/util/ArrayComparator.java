/*
 * Orders Object[] rows by one column, whose index is passed as a Number. Non-null values in that
 * column must be mutually Comparable.
 */
package com.lanvotro.standalone.common.util;

import java.util.Comparator;

/**
 * Compares arrays (rows) by the element at the index given as <code>property</code>; nulls sort first.
 */
class ArrayComparator implements Comparator {
    private final int index;

    private final boolean ascending;

    ArrayComparator(Object property, boolean ascending) {
        this.index = ((Number) property).intValue();
        this.ascending = ascending;
    }

    public int compare(Object o1, Object o2) {
        Object v1 = ((Object[]) o1)[index];
        Object v2 = ((Object[]) o2)[index];
        int result;
        if (v1 == null || v2 == null) {
            // Null ranks below any value, so it sorts first when ascending and last once the
            // result is negated for descending.
            result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
        }
        else {
            result = ((Comparable) v1).compareTo(v2);
        }
        return ascending ? result : -result;
    }
}
