package de.ei.eas2.gui;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

/**
 * Client side of the config protocol; host and port come from the settings.
 */
public class ConnectionFactory {

    private ConnectionFactory() {
    }

    /**
     * logs in with a new session id
     *
     * @return the session to open connections with
     */
    public static ConfigurationSession loginToConfigServer() throws IOException {
        ConfigurationSession session = new ConfigurationSession(UUID.randomUUID().toString());
        try (IOHandler h = connectToConfigServer(session)) {
            h.writeString("LOGIN");
            // the session is registered once the server answers its protocol version and generation
            h.readString();
            h.readString();
        }
        return session;
    }

    /**
     * opens a connection and hands over the session id
     *
     * @return the connection, ready for the command line
     */
    public static IOHandler connectToConfigServer(ConfigurationSession session) throws IOException {
        IOHandler h = new IOHandler(new Socket(PropertyReader.getConfigHost(), PropertyReader.getConfigPort()));
        try {
            expect(h, "OK - NEED SESSION ID");
            h.writeString(session.getSessionId());
            expect(h, "THANKS");
            return h;
        } catch (IOException e) {
            h.close();
            throw e;
        }
    }

    private static void expect(IOHandler h, String expected) throws IOException {
        String answer = h.readString();
        if (!expected.equals(answer)) {
            throw new IOException("unexpected answer from config server: " + answer);
        }
    }

    /**
     * a login at the config server
     */
    public static class ConfigurationSession {
        private final String sessionId;

        ConfigurationSession(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
