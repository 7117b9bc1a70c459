/*
 * Reads the content of a received certs-only message as CMS signed data and writes every
 * certificate in it, DER-encoded, to the partner's IN folder or, when there is no partner, to the
 * orphan folder. The path of the first file written becomes the transaction's name. Any read,
 * parse or write failure is logged and recorded on the transaction as error 1 with a "LOCAL:"
 * description, and no exception leaves the method.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the certificates of a certs-only message (application/pkcs7-mime; smime-type=certs-only)
 * as DER files <docid>_<serial number in hex>.cer in the partner's IN folder (the orphan folder
 * when the partner is unknown). The transaction's name becomes the first file.
 */
public class CertificateSaver {

    private static final Logger logger = LoggerFactory.getLogger(CertificateSaver.class);

    private final ReceivedMessageAttributes atts;

    public CertificateSaver(ReceivedMessageAttributes atts) {
        this.atts = atts;
    }

    public void saveDataToFileSystem(MimeMessage mesg) {
        Transaction t = atts.getTransaction();
        Path dir = atts.getPartner() != null ? FileIOInterfaceDirs.getDir(atts.getPartner(), FileIOInterfaceDirs.IN)
                : FileIOInterfaceDirs.getOrphanDir();
        try (InputStream in = mesg.getInputStream()) {
            // getMatches(null) returns every certificate in the structure, with no selector
            // filtering.
            Collection<X509CertificateHolder> certs = new CMSSignedData(in).getCertificates().getMatches(null);
            // No certificates is treated like a parse failure, so it reaches the same error
            // handling below.
            if (certs.isEmpty()) {
                throw new IOException("certs-only message without certificates");
            }
            Files.createDirectories(dir);
            boolean first = true;
            for (X509CertificateHolder cert : certs) {
                // The serial is written in hex: serial 255 gives "<docid>_ff.cer". Two
                // certificates with the same serial write the same file, and the second overwrites
                // the first.
                Path file = dir.resolve(t.getDocid() + "_" + cert.getSerialNumber().toString(16) + ".cer");
                Files.write(file, cert.getEncoded());
                logger.info("saved certificate '{}' as {}", cert.getSubject(), file);
                // Only the first saved certificate's path is stored; the others are only logged.
                if (first) {
                    t.setName(file);
                    first = false;
                }
            }
        } catch (IOException | MessagingException | CMSException e) {
            logger.error("cannot save received certificate: {}", e.getMessage());
            // Files saved before the failure stay on disk, and the name set for the first one is
            // kept.
            t.setError(1);
            t.setDescr("LOCAL: cannot save received certificate - " + e.getMessage());
        }
    }
}
