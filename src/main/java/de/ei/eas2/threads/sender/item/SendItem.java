package de.ei.eas2.threads.sender.item;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One thing to send: a sending transaction and the file that holds its data.
 */
public class SendItem {

    /**
     * files that stay in the out folder while their transaction is open (waiting for an
     * asynchronous MDN, or frozen): the sender must not pick them up again
     */
    private static final Map<Path, Long> waitingFiles = new ConcurrentHashMap<>();

    private final Transaction transaction;
    private final Path file;

    public SendItem(Transaction transaction, Path file) {
        this.transaction = transaction;
        this.file = file;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Path getFile() {
        return file;
    }

    /**
     * keeps the file in the out folder as part of its open transaction
     */
    public void addWaitingFile() {
        waitingFiles.put(file, transaction.getId());
    }

    /**
     * @return true while the file belongs to a transaction that is still open (done 0)
     */
    public static boolean isWaitingFile(Path file, Database db) {
        Long tid = waitingFiles.get(file);
        if (tid == null) {
            return false;
        }
        Transaction t = db.getTransaction(tid);
        if (t != null && t.getDone() == 0) {
            return true;
        }
        waitingFiles.remove(file);
        return false;
    }

    /**
     * forgets the waiting files that are gone (delivered, moved to err, or a sent MDN)
     */
    public static void forgetRemovedWaitingFiles() {
        waitingFiles.keySet().removeIf(f -> !Files.exists(f));
    }

    /**
     * @param serverId the server's id, when known, made part of the local part
     * @return a new Message-ID, "&lt;unique@licensed IP address&gt;"
     */
    public static String generateMessageId(Optional<?> serverId) {
        return "<" + UUID.randomUUID() + serverId.map(id -> "." + id).orElse("") + "@"
                + eas2s.getLicenseManager().getMyIPAddress() + ">";
    }
}
