package de.ei.eas2.db;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock on one transaction id, held by one thread at a time (the holding thread may lock it again).
 * It is taken by the constructor and given back with release().
 */
public class TransactionLock {

	private static final Map<Long, Holder> held = new HashMap<>();

	private static class Holder {
		final Thread owner = Thread.currentThread();
		int count;
	}

	private final long tid;
	private boolean acquired;

	/**
	 * @param wait true: waits until the lock is free; false: takes it only if it is free now (else
	 *             release() does nothing)
	 */
	public TransactionLock(Transaction t, boolean wait) {
		this.tid = t.getId();
		synchronized (held) {
			Holder h;
			while ((h = held.get(tid)) != null && h.owner != Thread.currentThread()) {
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
			if (h == null) {
				h = new Holder();
				held.put(tid, h);
			}
			h.count++;
			acquired = true;
		}
	}

	public void release() {
		synchronized (held) {
			if (!acquired) {
				return;
			}
			acquired = false;
			Holder h = held.get(tid);
			if (--h.count == 0) {
				held.remove(tid);
				held.notifyAll();
			}
		}
	}
}
