package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.db.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves a received MDN for the sent transaction as <sent file name>_<docid>.res in the partner's
 * RES folder: the text of each part of the report (human-readable text and disposition fields).
 */
public class ReportSaver {

    private static final Logger logger = LoggerFactory.getLogger(ReportSaver.class);

    private final ReceivedMessageAttributes atts;

    public ReportSaver(ReceivedMessageAttributes atts) {
        this.atts = atts;
    }

    /**
     * the name of the reports of a sent transaction, without extension
     */
    private static String reportBaseName(Transaction t) {
        String name = t.getName() == null || t.getName().isEmpty() ? null : Paths.get(t.getName()).getFileName().toString();
        return (name == null ? "" : name + "_") + t.getDocid();
    }

    public void saveDataToFileSystem(MimeMessage mdn) {
        Transaction t = atts.getTransaction();
        Path dir = atts.getPartner() != null ? FileIOInterfaceDirs.getDir(atts.getPartner(), FileIOInterfaceDirs.RES)
                : FileIOInterfaceDirs.getDir(t, FileIOInterfaceDirs.RES);
        Path file = dir.resolve(reportBaseName(t) + ".res");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MimeHelper.BinaryMailBodyPart part : MimeHelper.convMime2BinParts(mdn)) {
            out.writeBytes(part.getContent());
            out.writeBytes("\r\n".getBytes());
        }
        try {
            Files.createDirectories(dir);
            Files.write(file, out.toByteArray());
            logger.info("MDN saved as {}", file);
        } catch (IOException e) {
            logger.error("cannot save MDN as {}: {}", file, e.getMessage());
        }
    }
}
