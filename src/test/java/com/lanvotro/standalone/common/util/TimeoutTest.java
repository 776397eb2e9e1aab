/*
 * Tests Timeout comparisons and sums, expiry of started timeouts, the error raised by an unstarted
 * one, and the static scale factor with its text form.
 */
package com.lanvotro.standalone.common.util;

import junit.framework.TestCase;

public class TimeoutTest extends TestCase {
    public void testMinAndMax() {
        Timeout small = Timeout.ofSeconds(5);
        Timeout large = Timeout.ofMillis(10500);
        // min and max return one of the operands themselves, so the results can be checked with
        // assertSame.
        assertSame(small, small.min(large));
        assertSame(small, large.min(small));
        assertSame(large, small.max(large));
        assertSame(large, large.max(small));
        assertTrue(small.compareTo(large) < 0);
        // plus adds the lengths: 5000 + 10500 = 15500 ms.
        assertEquals(15500, small.plus(large).toMillis());
    }

    public void testStartedTimeoutExpiresAndUnstartedOneFails() {
        Timeout t = Timeout.ofSeconds(60);
        assertFalse(t.start().isExpired());
        // A 60 s timeout that started 61 s ago has expired.
        assertTrue(t.withStart(System.currentTimeMillis() - 61000).isExpired());
        try {
            // start and withStart returned other objects and left t unstarted, so asking t for its
            // remaining time fails.
            t.remainingMillis();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Timeout not started", e.getMessage());
        }
    }

    public void testScalingAndText() {
        try {
            // The scale is static, so finally resets it with -1 to keep other tests unaffected.
            Timeout.setScale(2.0);
            // Only withScaling applies the factor: 5 s times 2 gives 10000 ms, while the plain
            // timeout stays at 5000.
            assertEquals(10000, Timeout.ofSeconds(5).withScaling().toMillis());
            assertEquals(5000, Timeout.ofSeconds(5).toMillis());
            assertEquals("5s x2.0", Timeout.ofSeconds(5).withScaling().toString());
            assertEquals("1500ms", Timeout.ofMillis(1500).toString());
            Timeout scaled = Timeout.ofSeconds(5).withScaling();
            Timeout eight = Timeout.ofSeconds(8);
            // Comparisons use the scaled length: 10 s against 8 s makes eight the smaller.
            assertSame(eight, scaled.min(eight));
            assertSame(scaled, eight.max(scaled));
        } finally {
            Timeout.setScale(-1);
        }
    }
}
