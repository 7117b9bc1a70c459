package de.ei.eas2.config;

import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One command of the config protocol: the command line (command and arguments separated by tabs)
 * is answered over the connection it came from.
 */
public abstract class ConfigCommandRunner {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final IOHandler h;
    protected final String[] commandTokens;
    protected final Database db;
    protected String sessionId;

    protected ConfigCommandRunner(IOHandler h, String command) {
        this.h = h;
        this.commandTokens = command.split("\t");
        this.db = new Database();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * performs the command and writes its answer
     */
    public abstract void run();

    /**
     * ends the command: the connection is closed
     */
    public void close() {
        h.close();
    }

    /**
     * an I/O error while a command runs
     */
    public static class CommandRunnerException extends RuntimeException {
        public CommandRunnerException(Exception cause) {
            super(cause);
        }
    }
}
