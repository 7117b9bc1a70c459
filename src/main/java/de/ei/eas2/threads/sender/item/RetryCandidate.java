package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file of a sent transaction once its MDN has arrived: deleted after success, moved to the
 * partner's ERR folder after a failure, and the delivery report written to the partner's RES folder
 * as <sent file name>_<docid>.dlv. The transaction's name is the sent file: a path, or a bare file
 * name in the partner's OUT folder.
 */
public class RetryCandidate {

    private static final Logger logger = LoggerFactory.getLogger(RetryCandidate.class);

    private final Database db;
    private final Transaction t;

    public RetryCandidate(Database db, Transaction t) {
        this.db = db;
        this.t = t;
    }

    private Path dir(String kind) {
        Partner p = t.getPid() == null ? null : db.getPartner(t.getPid());
        return p != null ? FileIOInterfaceDirs.getDir(p, kind) : FileIOInterfaceDirs.getDir(t, kind);
    }

    private Path sentFile() {
        Path name = Paths.get(t.getName());
        return name.getParent() == null ? dir(FileIOInterfaceDirs.OUT).resolve(name) : name;
    }

    private Path errFile() {
        return dir(FileIOInterfaceDirs.ERR).resolve(Paths.get(t.getName()).getFileName());
    }

    private boolean hasFile() {
        if (t.getName() == null || t.getName().isEmpty()) {
            logger.warn("transaction {} names no sent file", t.getDocid());
            return false;
        }
        return true;
    }

    public void deleteFile() {
        if (hasFile()) {
            // a file sent again after a failure (resend from the err folder) is not in out
            Path file = sentFile();
            delete(Files.exists(file) ? file : errFile());
        }
    }

    public void deleteErrFile() {
        if (hasFile()) {
            delete(errFile());
        }
    }

    public void moveToErrorsDir() {
        if (!hasFile()) {
            return;
        }
        Path from = sentFile();
        Path to = errFile();
        try {
            Files.createDirectories(to.getParent());
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            logger.info("sent file {} moved to {}", from, to);
        } catch (IOException e) {
            logger.error("cannot move sent file {} to {}: {}", from, to, e.getMessage());
        }
    }

    /**
     * writes the delivery report when the transaction asked for one (requestdr), else reports the
     * delivery to the tracking server only
     */
    public void createDeliveryReport() {
        if (t.getRequestdr() == 0) {
            TTHandler.queueEvent(TTEventFactory.createDeliveredDrNotRequestedEvent(t));
            return;
        }
        if (!hasFile()) {
            return;
        }
        String name = Paths.get(t.getName()).getFileName().toString();
        Path file = dir(FileIOInterfaceDirs.RES).resolve(name + "_" + t.getDocid() + ".dlv");
        String report = "delivered: " + new Date() + "\r\n"
                + "file: " + name + "\r\n"
                + "partner: " + t.getPid() + "\r\n"
                + "doc id: " + t.getDocid() + "\r\n"
                + "Message-ID: " + t.getMsgid() + "\r\n"
                + "MIC: " + t.getMic() + ", " + t.getMicalg() + "\r\n"
                + "description: " + (t.getDescr() == null ? "" : t.getDescr()) + "\r\n";
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, report.getBytes(StandardCharsets.UTF_8));
            logger.info("delivery report written to {}", file);
        } catch (IOException e) {
            logger.error("cannot write delivery report {}: {}", file, e.getMessage());
        }
    }

    private static void delete(Path file) {
        try {
            if (Files.deleteIfExists(file)) {
                logger.info("sent file {} deleted", file);
            } else {
                logger.warn("sent file {} not found", file);
            }
        } catch (IOException e) {
            logger.error("cannot delete sent file {}: {}", file, e.getMessage());
        }
    }
}
