/*
 * Sends the keystore stored for an alias: the length first, then a handshake line from the client,
 * then the raw bytes.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
 * CERTS-READ_KEYSTORE\t&lt;alias&gt;: the keystore's length, the client's "OK", then the keystore
 * bytes; length 0 for an unknown alias.
 */
public class CertsReadKeystoreRunner extends ConfigCommandRunner {
    public CertsReadKeystoreRunner(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        byte[] keyStore = db.getAs2KeyStore4Alias(commandTokens[1]);
        int length = keyStore == null ? 0 : keyStore.length;
        try {
            h.writeString(String.valueOf(length));
            // The client's reply is read but not checked; it only paces the transfer before the
            // binary data.
            h.readString();
            // For length 0 the exchange ends after the handshake, with no data sent.
            if (length > 0) {
                h.writeFile(keyStore);
            }
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }
}
