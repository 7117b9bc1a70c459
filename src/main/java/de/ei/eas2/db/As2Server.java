package de.ei.eas2.db;

import java.util.Optional;

/**
 * One row of table AS2SERVER: a server instance, keyed by IP address and HTTP port. Its id scopes
 * the doc id sequence.
 */
public class As2Server extends DbObject {

    private Long id;
    private String ip;
    private int port;

    public Optional<Long> getId() {
        return Optional.ofNullable(id);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
