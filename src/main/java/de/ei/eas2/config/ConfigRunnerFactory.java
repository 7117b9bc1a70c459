/*
 * Maps the first tab-separated token of a config command line to the runner that handles it; the
 * runner gets the full line and splits its own arguments. An unknown token raises the checked
 * RunnerFactoryException, which the caller must handle.
 */
package de.ei.eas2.config;

import de.ei.eas2.config.direct.CertsListRunner;
import de.ei.eas2.config.direct.CertsReadKeystoreRunner;
import de.ei.eas2.config.direct.DryRunReceiver;
import de.ei.eas2.config.direct.LoginRunner;
import de.ei.eas2.config.direct.LogoutRunner;
import de.ei.eas2.config.direct.PartnersListRunner;
import de.ei.eas2.config.direct.TransactionReparseRunner;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Picks the runner for a command line by its first token.
 */
public class ConfigRunnerFactory {

    private ConfigRunnerFactory() {
    }

    public static ConfigCommandRunner makeInstanceOf(IOHandler h, String commandLine) throws RunnerFactoryException {
        // Limit 2 splits off only the command: LOGIN has no tab and is taken whole, while
        // CERTS-LIST\tx gives CERTS-LIST.
        String command = commandLine.split("\t", 2)[0];
        // Matching is exact and case-sensitive, so login counts as unknown.
        switch (command) {
            case "LOGIN":
                return new LoginRunner(h, commandLine);
            case "LOGOUT":
                return new LogoutRunner(h, commandLine);
            case "CERTS-LIST":
                return new CertsListRunner(h, commandLine);
            case "CERTS-READ_KEYSTORE":
                return new CertsReadKeystoreRunner(h, commandLine);
            case "PARTNERS-LIST":
                return new PartnersListRunner(h, commandLine);
            case "DRYRUN":
                return new DryRunReceiver(h, commandLine);
            case "TRANSACTION-REPARSE":
                return new TransactionReparseRunner(h, commandLine);
            default:
                throw new RunnerFactoryException("unknown command: " + command);
        }
    }

    /**
     * the command line names no known command
     */
    public static class RunnerFactoryException extends Exception {
        public RunnerFactoryException(String message) {
            super(message);
        }
    }
}
