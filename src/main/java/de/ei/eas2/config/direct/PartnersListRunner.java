/*
 * Answers a partner listing command by selecting partners with the filter in the second command
 * token. It writes their count as one string, then each partner's saved record as its own string,
 * so the client reads the count first to know how many records follow.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.util.List;

/**
 * PARTNERS-LIST\t&lt;where&gt;: the number of matching partners, then one record a line.
 */
public class PartnersListRunner extends ConfigCommandRunner {
    public PartnersListRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        List<Partner> partners = db.selectPartners(commandTokens[1]);
        try {
            h.writeString(String.valueOf(partners.size()));
            for (Partner p : partners) {
                h.writeString(p.saveObject());
            }
        } catch (IOException e) {
            // Connection failures are rethrown unchecked because run() declares no checked
            // exceptions.
            throw new CommandRunnerException(e);
        }
    }
}
