package de.ei.eas2.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warns in the log when the JVM runs short of memory.
 */
public class MemoryChecker {
    private static final Logger logger = LoggerFactory.getLogger(MemoryChecker.class);
    /** a warning when less than this share of the maximum heap is still available */
    private static final double LOW_MEMORY_SHARE = 0.1;

    public static void check() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long available = max - (rt.totalMemory() - rt.freeMemory());
        if (available < max * LOW_MEMORY_SHARE) {
            logger.warn("memory low: {} KB of {} KB available", available / 1024, max / 1024);
        }
    }
}
