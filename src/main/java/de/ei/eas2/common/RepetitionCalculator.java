package de.ei.eas2.common;

/**
 * Says when a repeated event is to be reported: on the first call and then on every n-th call.
 */
public class RepetitionCalculator {
    private final int every;
    private long calls = 0;

    /**
     * @param every report every n-th call; values below 1 report every call
     */
    public RepetitionCalculator(int every) {
        this.every = Math.max(every, 1);
    }

    public synchronized boolean repeat() {
        return calls++ % every == 0;
    }
}
