/*
 * Every caller shares one static counter; the cast keeps only the clock's low 32 bits, and
 * incrementAndGet wraps around past Integer.MAX_VALUE.
 */
package com.miritix.babirye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. It starts from the clock, so the codes of a new
 * process do not meet those of PendingIntents that an earlier one left with the system.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
