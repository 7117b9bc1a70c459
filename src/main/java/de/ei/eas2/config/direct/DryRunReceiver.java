/*
 * Takes a test file sent over the configuration connection and stores it as if it had been
 * received from a partner. The command tokens carry the partner, the names and the AS2 ids. The
 * main file and any extra files then arrive on the connection, and each one is acknowledged with
 * GOT FILE. A transaction row is written first, and the files become body parts of one
 * multipart/related message saved by MessageSaver. The transaction, its per-file rows and the
 * reply then follow the outcome, and tracking events are queued.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class DryRunReceiver extends ConfigCommandRunner {
    public DryRunReceiver(IOHandler h, String command) {
        super(h, command);
    }

    /**
     * run worker for dryrun
     */
    @Override
    public void run() {
        // Tokens 1 to 7 are required: partner id, base64 file name, base64 subject, dry-run flag,
        // content type, AS2 from and AS2 to. Fewer tokens raise ArrayIndexOutOfBoundsException,
        // which ConfigDispatcher catches. Tokens 8 to 10 (mail to, cc and reply-to) are optional.
        String pid = commandTokens[1];
        String filename = Helper.base64decode(commandTokens[2]);
        String subject = Helper.base64decode(commandTokens[3]);
        boolean dryRun = Boolean.parseBoolean(commandTokens[4]);
        String contentType = commandTokens[5];
        String as2From = commandTokens[6];
        String as2To = commandTokens[7];
        String mailTo = commandTokens.length > 8 ? commandTokens[8] : null;
        String mailCc = commandTokens.length > 9 ? commandTokens[9] : null;
        String mailReplyTo = commandTokens.length > 10 ? commandTokens[10] : null;

        try {
            // Each file arrives as its byte count in text followed by exactly that many bytes. The
            // extra files follow a count read as an integer, and each is preceded by its base64
            // name and content type.
            int len = Integer.parseInt(h.readString());
            byte[] bb = h.readFile(len);
            h.writeString("GOT FILE");
            ArrayList<String> moreFileNames = new ArrayList<>();
            ArrayList<String> moreContentTypes = new ArrayList<>();
            ArrayList<byte[]> moreFiles = new ArrayList<>();
            int additionalFileCount = h.readInteger();
            for (int i = 0; i < additionalFileCount; i++) {
                moreFileNames.add(Helper.base64decode(h.readString()));
                moreContentTypes.add(h.readString());
                len = Integer.parseInt(h.readString());
                moreFiles.add(h.readFile(len));
                h.writeString("GOT FILE");
            }
            // The server row for this host's address and HTTP port is created if absent; its id is
            // needed to draw the next document id.
            As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(), eas2s.getLicenseManager().getMyPortNoHttp());
            Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
            String docId = db.getNextDocId(serverId);
            Partner p = db.getPartner(pid);
            Transaction t = new DryRunTransaction(p, subject, dryRun, bb.length, docId, contentType, as2From, as2To);
            // The transaction is stored before any MIME work; the outcome, success or error, is
            // written to it by the update after the inner try.
            db.writeTransaction(t);
            try {
                // Puts the transaction into the logging context; the outer finally resets it on
                // every exit.
                Logging.setTransactionParameter(t);
                logger.info("performing dry-run for partner '{}'", t.getPid());

                // One Mimer is reused, so setFileInfo must precede each process call; the main
                // file is processed first and becomes the first body part.
                Mimer m = new Mimer();
                m.setFileInfo(new FileTypeCombo(filename, contentType));

                m.process(bb);
                MimeBodyPart mbp = m.getMimeBodyPartForDirectUsage();

                MimeMultipart mm = new MimeMultipart("related");
                mm.addBodyPart(mbp);
                for (int i = 0; i < moreFileNames.size(); i++) {
                    m.setFileInfo(new FileTypeCombo(moreFileNames.get(i), moreContentTypes.get(i)));
                    m.process(moreFiles.get(i));
                    mbp = m.getMimeBodyPartForDirectUsage();
                    mm.addBodyPart(mbp);
                }
                MimeMessage mesg = new MimeMessage((Session) null);
                mesg.setContent(mm);
                mesg.addHeader("Content-Type", "multipart/related");
                ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
                // A partner with a non-zero SMTP setting gets SMTP attributes. Each address list
                // has its spaces removed and is split on commas, so "a, b" yields a and b.
                if (p.getSmtp() != 0) {
                    ReceivedSmtpMessageAttributes smtpAtts = new ReceivedSmtpMessageAttributes();
                    if (mailTo != null) {
                        smtpAtts.setToAddresses(List.of(mailTo.replaceAll(" ", "").split(",")));
                    }
                    if (mailCc != null) {
                        smtpAtts.setCcAddresses(List.of(mailCc.replaceAll(" ", "").split(",")));
                    }
                    if (mailReplyTo != null) {
                        smtpAtts.setReplyToAddresses(List.of(mailReplyTo.replaceAll(" ", "").split(",")));
                    }
                    atts = smtpAtts;
                }
                atts.setPartner(p);
                atts.setTransaction(t);
                MessageSaver ms = new MessageSaver(atts, Optional.empty(), dryRun);
                ms.saveDataToFileSystem(mesg, Optional.empty());
                MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();
                t.setName(usedFileNames[0].getPhysfile());
                // With more than one saved file the transaction becomes a multifile one. Its own
                // name, AS2 name and content type are cleared, existing file rows for its id are
                // deleted, and one Multifile row is written per saved file.
                if (usedFileNames.length > 1) {
                    t.setMultifile(1);
                    t.setName("");
                    t.setAs2Name(null);
                    t.setContType(null);
                    db.delMultifile(t.getId());
                    for (MessageSaver.FileInfo fi : usedFileNames) {
                        Multifile mf = new Multifile();
                        mf.setTid(t.getId());
                        mf.setName(fi.getPhysfile());
                        mf.setAs2name(fi.getAs2name());
                        mf.setContType(fi.getContType());
                        mf.setContId(fi.getContId());
                        mf.setSize(fi.getFileSize());
                        db.writeMultifile(mf);
                        // The temporary archive copy is removed for each file, in both branches.
                        removeTemporaryArchiveFile(fi);
                    }
                } else {
                    t.setName(usedFileNames[0].getPhysfile());
                    t.setAs2Name(usedFileNames[0].getAs2name());
                    removeTemporaryArchiveFile(usedFileNames[0]);
                }
                TTEvent event = TTEventFactory.createFileDeliveredEvent(t, p, usedFileNames);
                TTHandler.queueEvent(event);
            } catch (Exception e) {
                t.setError(1);
                t.setDescr(e.getMessage());
            }
            db.updateTransaction(t);
            // The client gets DONE on success, or the error description otherwise.
            if (t.getError() == 0) {
                h.writeString("DONE");
            } else {
                h.writeString(t.getDescr());
            }
            // This event is queued whatever the outcome, unlike the delivery event, which is
            // queued only on success.
            TTEvent event = TTEventFactory.createDryRunRcvEvent(t, p);
            TTHandler.queueEvent(event);
        } catch (IOException e) {
            // I/O failures are wrapped in CommandRunnerException for the dispatcher.
            throw new CommandRunnerException(e);
        } finally {
            Logging.resetTransactionParameter();
        }
    }

    private void removeTemporaryArchiveFile(MessageSaver.FileInfo fileInfo) {
        // Deletes the sibling named after the saved file plus .archived, e.g. x.edi.archived next
        // to x.edi. A missing file is fine, and a failed delete is only logged.
        Path physFilePath = fileInfo.getPhysfile();
        Path archivePath = physFilePath.resolveSibling(physFilePath.getFileName().toString() + ".archived");
        try {
            Files.deleteIfExists(archivePath);
        } catch (IOException e) {
            logger.error("Error when deleting temporary archive file: {}", archivePath, e);
        }
    }

    /**
     * transaction class for test transmissions
     */
    private class DryRunTransaction extends Transaction {
        /**
         * creates the transaction of a test transmission
         *
         * @param p          the partner
         * @param subject    the subject
         * @param dryRun     if dryRun or isProcess
         * @param len        length of data
         * @param docId      generated docid
         * @param contentType the content type
         * @param as2From    the as2-from
         * @param as2To      the as2-to
         */
        DryRunTransaction(Partner p, String subject, boolean dryRun, int len, String docId, String contentType, String as2From, String as2To) {
            // Fills a finished, error-free inbound record: direction R, done and status 1, no
            // signed MDN and MIC none. The document id doubles as the original id and seeds the
            // tracking id. as2To becomes the own id and as2From the partner id.
            setDryrun((dryRun) ? 1 : 0);
            setError(0);
            setDone(1);
            setStatus(1);
            setSmtp((p.getSmtp() != 0) ? 1 : 0);
            setPureHttp(p.getPurehttp());
            setDescr("test transmission - initiated using dry-run feature");
            setDir("R");
            setSignmdn(0);
            setMsgid(SendItem.generateMessageId(Optional.empty()));
            setDocid(docId);
            setOrgDocid(docId);
            setTtId(TTEventFactory.generateTtIdFromOriginalDocumentId(docId));
            setMic("none");
            setSize(len);
            setSubject(subject);
            setMyid(as2To);
            setHisid(as2From);
            setContType(contentType);
            setPid(p.getPid());
            // Interface root and usage come from the partner only when the secondary interface
            // root is active.
            if (PropertyReader.isSecondaryInterfaceRootActive()) {
                setInterfaceRoot(p.getInterfaceRoot());
                setInterfaceUsage(p);
            }
        }
    }
}
