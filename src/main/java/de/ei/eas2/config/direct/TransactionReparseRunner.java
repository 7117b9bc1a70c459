/*
 * Handles a re-parse command. It parses the transaction id from the second token and loads that
 * transaction. If none exists, it reports that the transaction was not found; otherwise it starts
 * a MessageReParser for it and answers "STARTED" once start() has returned.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.receiver.MessageReParser;

import java.io.IOException;

/**
 * TRANSACTION-REPARSE\t&lt;id&gt;: starts re-parsing the orphaned message of the transaction and
 * answers "STARTED", or that the transaction does not exist.
 */
public class TransactionReparseRunner extends ConfigCommandRunner {
    public TransactionReparseRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        // A non-numeric id throws NumberFormatException here, before anything is written to the
        // client.
        long id = Long.parseLong(commandTokens[1]);
        Transaction t = db.getTransaction(id);
        try {
            if (t == null) {
                h.writeString("transaction " + id + " not found");
                // Returning here means no re-parser is created for an unknown id.
                return;
            }
            logger.info("re-parsing orphaned message of transaction {}", id);
            new MessageReParser(t).start();
            h.writeString("STARTED");
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }
}
