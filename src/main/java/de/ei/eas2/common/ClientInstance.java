package de.ei.eas2.common;

/**
 * A logged-in config client: when it was last heard of.
 */
public class ClientInstance {
    private long lastAccess = System.currentTimeMillis();

    public void updateLastAccess() {
        lastAccess = System.currentTimeMillis();
    }
}
