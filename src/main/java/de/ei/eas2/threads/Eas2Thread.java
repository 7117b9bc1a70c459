package de.ei.eas2.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the server's threads. The thread takes its name from getThreadName() when it starts; run()
 * calls register() first (false once shutdown has begun: the job then ends at once) and unregister()
 * when it is done.
 */
public abstract class Eas2Thread extends Thread {
    private static final Set<Eas2Thread> running = ConcurrentHashMap.newKeySet();
    private static volatile boolean shuttingDown = false;

    protected abstract String getThreadName();

    @Override
    public synchronized void start() {
        setName(getThreadName());
        super.start();
    }

    /**
     * adds this thread to the running threads
     *
     * @return false once shutdown has begun
     */
    protected boolean register() {
        synchronized (running) {
            if (shuttingDown) {
                return false;
            }
            running.add(this);
            return true;
        }
    }

    protected void unregister() {
        running.remove(this);
    }

    public static void beginShutdown() {
        synchronized (running) {
            shuttingDown = true;
        }
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * waits until the registered threads have ended, at most timeoutMillis
     *
     * @return true when no registered thread is left
     */
    public static boolean awaitRunningThreads(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (Eas2Thread t : running.toArray(new Eas2Thread[0])) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            if (t != Thread.currentThread()) {
                t.join(left);
            }
        }
        return running.isEmpty();
    }
}
