/*
 * Answers CERTS-LIST with a count line followed by one saved-object line per certificate, so the
 * client knows how many lines to read.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
 * CERTS-LIST\t&lt;where&gt;: the number of matching certificates, then one record a line.
 */
public class CertsListRunner extends ConfigCommandRunner {
    public CertsListRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        // commandTokens[1] is the where text; try-with-resources closes the iterator even on
        // error.
        try (Database.As2CertIterator it = db.selectCerts(commandTokens[1])) {
            h.writeString(String.valueOf(it.getSize()));
            As2Cert c;
            // next returns null after the last certificate.
            while ((c = it.next()) != null) {
                h.writeString(c.saveObject());
            }
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }
}
