package de.ei.eas2.rest.service;

/**
 * Thrown by {@link RestApplication#ensureServerIsNotShuttingDown()} once the server's shutdown has begun.
 */
public class ServerShuttingDownException extends RuntimeException {

    public ServerShuttingDownException(String message) {
        super(message);
    }
}
