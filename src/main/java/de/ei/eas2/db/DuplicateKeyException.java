package de.ei.eas2.db;

/**
 * A row with the same unique key (for transactions: MSGID and DIR) is already stored.
 */
public class DuplicateKeyException extends RuntimeException {

    public DuplicateKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
