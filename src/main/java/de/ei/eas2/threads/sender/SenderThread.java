/*
 * Runs the sender loop. At start it resolves this server's database id from the license's IP
 * address and HTTP port, then records the files of open send transactions as waiting. After that
 * it alternates poll and pause until shutdown or interrupt. Each poll sends pending MDNs, resends
 * reopened transactions and picks up new files, each through AS2Transfer. A RuntimeException in
 * one poll is logged and the next poll still runs.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.transfer.AS2Transfer;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls every sender.poll.interval ms until shutdown: sends the asynchronous MDNs waiting to be
 * sent (status 11), the sending transactions reopened or released (status 0, not done), and the
 * files in the out folders of the partners enabled for sending. Only HTTP partners are served.
 */
public class SenderThread extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(SenderThread.class);

    private final Database db = new Database();
    /**
     * Set once in run before the loop; pickUp needs it for the docid and the Message-ID.
     */
    private Long serverId;

    @Override
    protected String getThreadName() {
        return "SENDER";
    }

    @Override
    public void run() {
        if (!register()) {
            return;
        }
        logger.info("### START SENDER THREAD ###");
        try {
            LicenseManager lm = eas2s.getLicenseManager();
            // If the server row has no id, the exception ends the thread before any poll; finally
            // still unregisters it.
            serverId = db.createOrGetServer(lm.getMyIPAddress(), lm.getMyPortNoHttp()).getId()
                    .orElseThrow(() -> new IllegalArgumentException("Id is required"));
            rememberWaitingFiles();
            while (!isShuttingDown() && !isInterrupted()) {
                try {
                    poll();
                } catch (RuntimeException e) {
                    logger.error("sender poll failed", e);
                }
                pause(PropertyReader.getSenderPollInterval());
            }
        } finally {
            logger.info("### END SENDER THREAD ###");
            unregister();
        }
    }

    /**
     * the files of transactions left open by an earlier run stay in their out folders
     */
    private void rememberWaitingFiles() {
        // Transactions with status 2 or frozen keep their files in the out folder. Recording them
        // before the first poll stops filesToSend from taking them as new files.
        for (int status : new int[] {2, Transaction.STATUS_FROZEN}) {
            for (Transaction t : db.getOpenSendTransactions(status)) {
                if (t.getName() != null) {
                    new SendItem(t, Paths.get(t.getName())).addWaitingFile();
                }
            }
        }
    }

    private void poll() {
        for (Transaction t : db.getTransactionsByStatus(11, "R")) {
            // Only MDNs not yet sent (mdndone 0) are sent; the shutdown check stops starting new
            // transfers.
            if (t.getMdndone() == 0 && !isShuttingDown()) {
                new AS2Transfer(db, new SendMdnItem(t)).send(false);
            }
        }
        // reopened (0 after a failure, 3 after a negative MDN) or released from frozen
        for (int status : new int[] {0, 3}) {
            for (Transaction t : db.getOpenSendTransactions(status)) {
                // inprocess 0 skips transactions marked as being sent, and smtp 0 skips SMTP
                // transactions.
                if (t.getInprocess() == 0 && t.getSmtp() == 0 && !isShuttingDown()) {
                    resend(t);
                }
            }
        }
        // Drops map entries for files that no longer exist before the out folders are listed.
        SendItem.forgetRemovedWaitingFiles();
        for (Partner p : db.getPartners()) {
            if (p.getSmtp() == 0) {
                for (Path file : filesToSend(p)) {
                    // Checked between files, so the files not yet taken stay in the out folder for
                    // a later poll.
                    if (isShuttingDown()) {
                        return;
                    }
                    pickUp(p, file);
                }
            }
        }
    }

    private void resend(Transaction t) {
        Path file = Paths.get(t.getName());
        if (t.getError() != 0) {
            // A failed transaction's file was moved to the ERR folder, so it is read from there
            // under its file name.
            file = FileIOInterfaceDirs.getDir(t, FileIOInterfaceDirs.ERR).resolve(file.getFileName());
        }
        new AS2Transfer(db, new SendItem(t, file)).send(false);
    }

    private List<Path> filesToSend(Partner p) {
        Path out = FileIOInterfaceDirs.getDir(p, FileIOInterfaceDirs.OUT);
        if (!Files.isDirectory(out)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(out)) {
            // Sorting by path sends a partner's files in name order; files already recorded as
            // waiting are skipped.
            return files.filter(Files::isRegularFile).filter(f -> !SendItem.isWaitingFile(f, db)).sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // An unreadable folder skips only this partner, and only for this poll.
            logger.error("cannot read {}: {}", out, e.getMessage());
            return List.of();
        }
    }

    /**
     * makes the file a sending transaction and sends it
     */
    private void pickUp(Partner p, Path file) {
        Transaction t = new Transaction();
        t.setDir("S");
        t.setStatus(0);
        t.setError(0);
        t.setDone(0);
        // Stored with inprocess 1, so the resend loop's inprocess check skips it while AS2Transfer
        // handles it.
        t.setInprocess(1);
        t.setDescr("");
        t.setPid(p.getPid());
        t.setMyid(p.getMyid());
        t.setHisid(p.getHisid());
        t.setServerId(serverId);
        t.setDocid(db.getNextDocId(serverId));
        t.setOrgDocid(t.getDocid());
        t.setTtId(TTEventFactory.generateTtIdFromOriginalDocumentId(t.getDocid()));
        t.setMsgid(Helper.getCoreId(SendItem.generateMessageId(Optional.of(serverId))));
        t.setName(file);
        t.setAs2Name(file.getFileName().toString());
        t.setSubject(t.getAs2Name());
        t.setSize(file.toFile().length());
        // a delivery report confirms a delivery the partner acknowledged with an MDN
        t.setRequestdr(p.getAckmode() == 1 || p.getAckmode() == 2 ? 1 : 0);
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            t.setInterfaceRoot(p.getInterfaceRoot());
            t.setInterfaceUsage(p);
        }
        db.writeTransaction(t);
        logger.info("picked up '{}' for partner '{}', docid {}", file, p.getPid(), t.getDocid());
        SendItem item = new SendItem(t, file);
        TTHandler.queueEvent(TTEventFactory.createFilePickedUpEvent(item));
        // true marks a fresh pickup, so a partner with retry pattern "-" gets the transaction
        // frozen instead of sent.
        new AS2Transfer(db, item).send(true);
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!isShuttingDown() && System.currentTimeMillis() < end) {
                // Sleeps in steps of at most 100 ms and checks for shutdown between steps. For 250
                // ms this gives sleeps of about 100, 100 and 50. Math.max keeps the argument at
                // least 1.
                Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            // Restores the flag, so run's isInterrupted check ends the loop after this pause.
            Thread.currentThread().interrupt();
        }
    }
}
