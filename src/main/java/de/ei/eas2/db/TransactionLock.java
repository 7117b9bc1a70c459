package de.ei.eas2.db;

import java.util.HashSet;
import java.util.Set;

/**
 * A lock on one transaction id, held by one thread at a time. It is taken by the constructor and
 * given back with release().
 */
public class TransactionLock {

    private static final Set<Long> held = new HashSet<>();

    private final long tid;
    private boolean acquired;

    /**
     * @param wait true: waits until the lock is free; false: takes it only if it is free now (else
     *             release() does nothing)
     */
    public TransactionLock(Transaction t, boolean wait) {
        this.tid = t.getId();
        synchronized (held) {
            while (held.contains(tid)) {
                if (!wait) {
                    return;
                }
                try {
                    held.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for the lock of transaction " + tid, e);
                }
            }
            held.add(tid);
            acquired = true;
        }
    }

    public void release() {
        synchronized (held) {
            if (acquired) {
                acquired = false;
                held.remove(tid);
                held.notifyAll();
            }
        }
    }
}
