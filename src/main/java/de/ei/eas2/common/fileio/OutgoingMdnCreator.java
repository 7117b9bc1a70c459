package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the asynchronous MDN of a received transaction and sets the transaction to status 11
 * (MDN waiting to be sent), so the sender thread sends it.
 * <p>
 * The file is {@link #getMdnFile(Transaction)}: <interface root>/mdn/<transaction id>.mdn. It holds
 * the MDN as a MIME entity (Content-Type header of the multipart/report, empty line, body), as
 * {@link Enveloper#createMDN} makes it for signing: the sender signs it when the transaction's
 * signmdn is set (MimerForMdn, Signer) and posts it with AS2-From = the transaction's myid, AS2-To =
 * its hisid to its server, port and URI (receipt-delivery-option).
 */
public class OutgoingMdnCreator {

    private static final Logger logger = LoggerFactory.getLogger(OutgoingMdnCreator.class);

    private final Transaction t;

    public OutgoingMdnCreator(Transaction t) {
        this.t = t;
    }

    public static Path getMdnFile(Transaction t) {
        return Paths.get(PropertyReader.getInterfaceRoot(), "mdn", t.getId() + ".mdn");
    }

    /**
     * @param file where to write the MDN; null: {@link #getMdnFile(Transaction)}
     */
    public void createMdnFile(ErrorState err, Path file) {
        Path target = file != null ? file : getMdnFile(t);
        Partner p = new Partner();
        p.setMyid(t.getMyid());
        p.setHisid(t.getHisid());
        Enveloper enveloper = new Enveloper(Optional.ofNullable(t.getServerId()));
        enveloper.setPartner(p);
        enveloper.setOrigMsgid("<" + t.getMsgid() + ">");
        byte[] mdn = enveloper.createMDN(err, t.getMic(), t.getMicalg(), true);
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, mdn);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write MDN file " + target, e);
        }
        logger.info("asynchronous MDN written to {}", target);
        t.setStatus(11);
        t.setMdndone(0);
        t.setMdnerror(0);
        new Database().updateTransaction(t);
    }
}
