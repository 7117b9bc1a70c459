/*
 * Re-processes an orphaned incoming transaction by reading its saved IO trace back into a MIME
 * message, decoding it, saving the payload and updating the transaction record. The run method
 * registers the thread, binds the transaction to logging and calls reparseTransaction. That method
 * gathers the orphan file names, checks the partner, decodes through MimeDecoder, writes the files
 * with MessageSaver, records them as multifile rows or on the transaction, and archives each one.
 * Failures collect in one ErrorState, and the finally block writes the transaction back, deletes
 * the orphan files only on success, queues a re-parse event and unregisters.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the incoming transaction flow.
 * To be used to re-parse orphaned messages from their IO trace.
 */
public class MessageReParser extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(MessageReParser.class);

    private final ArchiveService archiveService;
    private final Database db;
    private final Transaction t;

    /**
     * Shared by every instance and raised on each getThreadName call, so successive names run
     * RPRS-1, RPRS-2, and so on.
     */
    private static int currentNumber = 0;

    /**
     * The transaction passed in is the orphaned one; each instance builds its own Database and an
     * ArchiveService from the configured property values.
     */
    public MessageReParser(Transaction t){
        this.t = t;
        this.db = new Database();
        this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(), PropertyReader.getJacarsPort(), PropertyReader.getJacarsScheme(), PropertyReader.getJacarsUsername(), PropertyReader.getJacarsPassword(), PropertyReader.getJacarsTimeout());
    }

    @Override
    protected String getThreadName() {
        currentNumber++;
        return "RPRS-" + currentNumber;
    }

    @Override
    public void run(){

        // When registration fails nothing runs, and unregister is not reached either, because it
        // sits in reparseTransaction's finally block.
        if (!register()) return;

        try {
            // The transaction's parameters stay on log lines only for this run, and the reset in
            // finally clears them even if re-parsing throws.
            Logging.setTransactionParameter(t);
            reparseTransaction();
        } finally {
            Logging.resetTransactionParameter();
        }
    }

    private void reparseTransaction() {
        logger.info("### START MESSAGE RE-PARSER THREAD ###");

        // no errors yet
        ErrorState err = new ErrorState();

        // Holds every orphan file that is to be deleted once re-parsing succeeds.
        ArrayList<String> filesInOrphanDir = new ArrayList<>();
        // A nonzero multifile flag means the file names come from the multifile records, not from
        // the transaction's own name.
        if (t.getMultifile() != 0){
            // multiple files
            try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(t)){
                Multifile mf;
                while ((mf = mfi.next()) != null) {
                    filesInOrphanDir.add(mf.getName());
                }
            } catch (IOException e) {
                // im Fehlerfall (IOException in try catch) wurde nichts in die Liste eingetragen: die Transaktion wird unten als fehlerhaft gespeichert
                err.setPartnerErr(true);
                err.setErrorMessage("multifile records of the orphaned message could not be read (" + t.getMsgid() + "): " + e.getMessage());
            }

        } else {
            // single file
            filesInOrphanDir.add(t.getName());
        }

        // Example: a first name "order-0" gives "order.res" and "order.iotrace". The list is empty
        // only after the IOException above, and the early return below then skips any use of these
        // names.
        String normalized = normalizeOrphanFileName(filesInOrphanDir.isEmpty() ? "" : filesInOrphanDir.get(0));
        String resFile = normalized + ".res";
        String ioTraceFile = normalized + ".iotrace";
        filesInOrphanDir.add(resFile);
        filesInOrphanDir.add(ioTraceFile);

        // file is no longer in proocess
        t.setStatus(1);
        t.setInprocess(0);
        t.setError(0);
        t.setDescr("");

        // will be used in the finally
        Partner p = null;


        try {

            // A return inside the try still runs the finally block, so a failed multifile read is
            // stored on the transaction.
            if (err.hasError()) return;

            // For an incoming message the partner's id is the AS2-From and our own id is the
            // AS2-To.
            String as2from = t.getHisid();
            String as2to = t.getMyid();

            p = db.getPartner(as2to, as2from, false);

            // Partner ID an Transaktion hängen
            if(p != null){
                t.setPid(p.getPid());
                // The interface root and usage are copied from the partner only when the secondary
                // interface root is active.
                if(PropertyReader.isSecondaryInterfaceRootActive()){
                    t.setInterfaceRoot(p.getInterfaceRoot());
                    t.setInterfaceUsage(p);
                }
            }

            logger.info("AS2-From: {}", as2from);
            logger.info("AS2-To: {}", as2to);

            if (p == null) {
                logger.warn("partner not found in e-AS2 configuration");
                err.setPartnerErr(true);
                err.setErrorMessage("partner not found in config database");
                return;
            }

            // Only enabled values 1 and 3 pass; a partner with 0 or 2, for example, is rejected as
            // disabled.
            if (!(p.getEnabled() == 1 || p.getEnabled() == 3)) {
                logger.warn("partner disabled in e-AS2 configuration");
                err.setPartnerDisabledErr(true);
                err.setErrorMessage("partner disabled in config database");
                return;
            }

            // Transport mode must match: a pure HTTP transaction needs a partner with purehttp
            // set, and an AS2 transaction needs one without it.
            if (t.getPureHttp() != 0) {
                if (p.getPurehttp() == 0) {
                    logger.warn("partner not enabled for HTTP upload");
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for HTTP upload");
                    return;
                }
            } else {
                if (p.getPurehttp() != 0) {
                    logger.warn("partner not enabled for AS2- HTTP only");
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for AS2 - HTTP only");
                    return;
                }
            }

            // MessageSaver needs a mime message, so iotrace into mime message
            MimeMessage mesg;
            // A missing trace file raises FileNotFoundException, an IOException, which the catch
            // below turns into a partner error.
            try (FileInputStream in = new FileInputStream(ioTraceFile)) {
                mesg = new MimeMessage(null, in);
            }

            // decode mime message
            MimeDecoder mdec = new MimeDecoder(p, err);
            // decodeData reports failures through the shared err instead of throwing, so it must
            // be checked before saving.
            mesg = mdec.decodeData(mesg);
            if (err.hasError()) return;

            String coreMsgId = t.getMsgid();
            String sndrfile = t.getAs2Name();

            logger.info("re-parse: received file '{}' ({} bytes, Message-ID: {})", sndrfile, mdec.getFileSize(), coreMsgId);

            ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
            atts.setSignCertSerialNumber(mdec.getVerifiedCertSerialNumber());
            atts.setSignCertAlias(mdec.getVerifiedCertKeyAlias());
            atts.setPartner(p);
            atts.setTransaction(t);

            MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(t.getServerId()));
            ms.saveDataToFileSystem(mesg, Optional.empty());

            // One entry for each physical file the saver wrote.
            MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();

            // MessageSaver kann mehrere Dateien rausschreiben,
            // diese müssen alle als Multifile gespeichert werden
            if(usedFileNames.length > 1){
                t.setMultifile(1);
                db.delMultifile(t.getId());

                // Each file is archived before its multifile record is written.
                for (MessageSaver.FileInfo fi : usedFileNames) {
                    Multifile mf = new Multifile();
                    mf.setTid(t.getId());
                    mf.setName(fi.getPhysfile());
                    mf.setAs2name(fi.getAs2name());
                    mf.setContType(fi.getContType());
                    mf.setContId(fi.getContId());
                    mf.setSize(fi.getFileSize());

                    // File archivieren
                    archiveService.archiveFile(t, p, fi);

                    db.writeMultifile(mf);
                }
            }
            //Wenn es nur eine Datei ist, stehen die geparsten Daten direkt in der Transaktion
            else{
                // With a single file, the physical name replaces the transaction's name, and the
                // AS2 name and content type are overwritten only when the saver supplied non-empty
                // values.
                t.setName(usedFileNames[0].getPhysfile());
                if(!StringUtils.isEmpty(usedFileNames[0].getAs2name())){
                    t.setAs2Name(usedFileNames[0].getAs2name());
                }
                if(!StringUtils.isEmpty(usedFileNames[0].getContType())){
                    t.setContType(usedFileNames[0].getContType());
                }

                // File archivieren
                archiveService.archiveFile(t, p, usedFileNames[0]);
            }

            // TT queue everything is saved
            TTEvent event = TTEventFactory.createFileDeliveredEvent(t, p, usedFileNames);
            // The delivered event is queued only after every file has been saved and archived.
            TTHandler.queueEvent(event);

        } catch (IOException | MessagingException e){
            // IO and MIME parsing failures both become a partner error that carries the message
            // id.
            err.setPartnerErr(true);
            err.setErrorMessage("IO trace for orphaned message could not be re-parsed (" + t.getMsgid() + ")");

        } finally {

            // The transaction is marked done whether re-parsing succeeded or failed.
            t.setDone(1);
            if (err.hasError()) {
                t.setError(1);
                // FIXME should this be partner error?
                t.setDescr("LOCAL: " + err.getErrorMessage());
                logger.error(err.getErrorMessage());
            }

            // The record is written before any deletion; on error the orphan files are left in
            // place.
            db.updateTransaction(t);

            if(!err.hasError()) {
                // Dateien löschen -- löscht alle Files in OrphanedMessages
                FileIOInterfaceDirs.removeListOfFiles(filesInOrphanDir);
            }

            // TT queue everything is saved
            TTEvent event = TTEventFactory.createMsgReparseEvent(t, p);
            TTHandler.queueEvent(event);

            logger.info("### END MESSAGE RE-PARSER THREAD ###");

            // Pairs with the register call in run.
            unregister();
        }
    }

    /**
     * Normalize an orphan base filename by removing a trailing "-0" counter suffix.
     * This ensures .res and .iotrace files use the same base name as the message file.
     *
     * @param baseName The first message file name found in the orphan directory
     * @return The normalized base name
     */
    private String normalizeOrphanFileName(final String baseName) {
        // Example: "order-0" becomes "order", while "order-10" stays unchanged because it does not
        // end with "-0".
        if (baseName.endsWith("-0")) {
            return baseName.substring(0, baseName.length() - 2);
        }
        return baseName;
    }

}
