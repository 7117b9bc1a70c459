/*
 * Handles LOGOUT by dropping the session from GuiClientManagement and answering OK.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.GuiClientManagement;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
 * LOGOUT: removes the session.
 */
public class LogoutRunner extends ConfigCommandRunner {
    public LogoutRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        // Removing an unknown or already removed session id has no effect, so a repeated logout
        // still gets OK.
        GuiClientManagement.removeGuiClient(sessionId);
        logger.info("config client logged out");
        try {
            h.writeString("OK");
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }
}
