package de.ei.eas2.common;

/**
 * A logged-in config client: its session id and when it was last heard of.
 */
public class ClientInstance {
    private final String sessionId;
    private long lastAccess;

    public ClientInstance(String sessionId) {
        this.sessionId = sessionId;
        this.lastAccess = System.currentTimeMillis();
    }

    public void updateLastAccess() {
        lastAccess = System.currentTimeMillis();
    }
}
