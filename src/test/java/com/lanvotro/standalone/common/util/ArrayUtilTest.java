/*
 * Tests ArrayUtil: sorting rows by a column, copying a range with its bounds error, and joining
 * with nulls.
 */
package com.lanvotro.standalone.common.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class ArrayUtilTest extends TestCase {
    public void testSortByColumnAndCopyRange() {
        Object[] rows = {new Object[] {"b", 2}, new Object[] {"a", null}, new Object[] {"c", 1}};
        // With false, rows sort descending on column 1: 2, 1, then null last, giving b, c, a.
        ArrayUtil.sortBy(rows, 1, false);
        assertEquals("c", ((Object[]) rows[1])[0]);
        assertEquals("a", ((Object[]) rows[2])[0]);
        // With true, rows sort ascending on column 0.
        ArrayUtil.sortBy(rows, 0, true);
        assertEquals("a", ((Object[]) rows[0])[0]);

        String[] s = {"x", "y", "z"};
        // The end index is exclusive: 1 to 3 copies y and z.
        assertEquals(Arrays.asList(new String[] {"y", "z"}), Arrays.asList((String[]) ArrayUtil.copyRange(s, 1, 3)));
        try {
            ArrayUtil.copyRange(s, 0, 4);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // An end past the length throws, with a message naming both numbers.
            assertEquals("4 > length 3", e.getMessage());
        }
        // null is joined as empty text.
        assertEquals("x,,z", ArrayUtil.join(new Object[] {"x", null, "z"}, ","));
    }
}
