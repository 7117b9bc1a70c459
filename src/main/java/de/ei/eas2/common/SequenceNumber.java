package de.ei.eas2.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A number that grows by one on each call, unique within the running JVM.
 */
public class SequenceNumber {
    private static final AtomicLong counter = new AtomicLong();

    public static long getNext() {
        return counter.incrementAndGet();
    }
}
