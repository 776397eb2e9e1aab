/*
 * Keeps a long running total, raised by one or by an int amount, which may be negative.
 */
package com.lanvotro.standalone.common.util;

/**
 * A running total.
 */
public class Counter {
    private long total;

    public void increment() {
        total++;
    }

    public void add(int n) {
        total += n;
    }

    public long getTotal() {
        return total;
    }
}
