/*
 * Returns increasing ints from one AtomicInteger shared by the process, so concurrent callers
 * never get the same value; the first value is 1.
 */
package com.mivorio.dev459376.app973202;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
