package com.galravik.unitedstatesradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
