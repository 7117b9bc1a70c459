/*
 * Handles one configuration connection: it greets the client, then reads a session id and a
 * command word. For every command except LOGIN and LOGOUT it checks and refreshes the session. The
 * runner built by ConfigRunnerFactory then carries out the command, and the connection is closed
 * in every case.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;

public class ConfigDispatcher extends Eas2Thread {
    private final IOHandler ioHandler;

    public ConfigDispatcher(IOHandler ioHandler) {
        this.ioHandler = ioHandler;
    }

    @Override
    protected String getThreadName() {
        // The counter is static, so names run CFG-1, CFG-2 and so on across all dispatchers.
        currentNumber++;
        return "CFG-" + currentNumber;
    }

    private static int currentNumber = 0;

    /**
     * the start process
     */
    @Override
    public void run() {
        try {
            ioHandler.writeString("OK - NEED SESSION ID");
            String sessionId = ioHandler.readString();
            ioHandler.writeString("THANKS");
            String command = ioHandler.readString();
            if ((!command.equals("LOGIN")) && (!command.equals("LOGOUT"))) {
                // An unregistered session ends here with an IOException, before any runner is
                // made.
                if (!GuiClientManagement.isGuiClientRegistered(sessionId)) {
                    throw new IOException("unauthorized access");
                }
                ClientInstance guiClient = GuiClientManagement.getGuiClientInfos(sessionId);
                guiClient.updateLastAccess();
            }
            ConfigCommandRunner runner = ConfigRunnerFactory.makeInstanceOf(ioHandler, command);
            runner.setSessionId(sessionId);
            runner.run();
            runner.close();
        } catch (IOException | ConfigCommandRunner.CommandRunnerException | ConfigRunnerFactory.RunnerFactoryException | ArrayIndexOutOfBoundsException e) {
            // Errors are only printed to standard error; nothing further is written to the client
            // from here.
            e.printStackTrace();
        } finally {
            ioHandler.close();
        }
    }

    private static final String protocolVersion = "9.16.0";

    /**
     * returns protocol version
     *
     * @return the version
     */
    public static String getProtocolVersion() {
        return protocolVersion;
    }

    private static final String protocolGeneration = "24";

    public static String getProtocolGeneration() {
        return protocolGeneration;
    }
}
