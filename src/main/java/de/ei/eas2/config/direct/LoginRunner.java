/*
 * Handles LOGIN by registering the session id set through setSessionId before run, then writing
 * the version line and the generation line in that order.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.ConfigDispatcher;
import de.ei.eas2.config.GuiClientManagement;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
 * LOGIN: registers the session and answers the protocol version, then the protocol generation.
 */
public class LoginRunner extends ConfigCommandRunner {
    public LoginRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        // Registration happens before the answer is written, so the session counts as logged in
        // even if the answer cannot be sent.
        GuiClientManagement.registerGuiClient(sessionId);
        logger.info("config client logged in");
        try {
            h.writeString(ConfigDispatcher.getProtocolVersion());
            h.writeString(ConfigDispatcher.getProtocolGeneration());
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }
}
