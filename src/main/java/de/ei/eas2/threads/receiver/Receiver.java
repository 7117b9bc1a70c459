/*
 * Serves one inbound HTTP or HTTP/S connection per thread. It reads a raw message, finds the
 * partner from the AS2-To/AS2-From headers and decodes the payload, then takes one of three paths.
 * A multipart/report (MDN) updates the matching sending transaction. A fetch request rewrites the
 * partner's address and releases its frozen transactions. Anything else becomes a receiving
 * transaction whose payload is saved and archived, then answered with an ACK, a 503, a synchronous
 * MDN or a deferred asynchronous MDN. One ErrorState per connection gathers partner, decoding and
 * duplicate errors, and it decides both the HTTP reply and the transaction flags. Static counters,
 * guarded by a single lock, track how many receivers run at once against a configured limit, so
 * run must call register before any work and unregister on every exit.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.Bool;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.CertificateSaver;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.ChecksumAware;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns exactly one IOHandler, and run closes it when it ends, so an instance handles
 * a single connection and is not reused.
 */
public class Receiver extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(Receiver.class);
    /**
     * The Java literal becomes the regex [\\], a character class matching one backslash character.
     * It is used to strip backslashes from Message-IDs, both when a transaction is written and
     * when a duplicate is looked up, so both paths produce the same key.
     */
    private static final String BACKSLASH = "[\\\\]";
    /**
     * Read once at class load. When false, a duplicate Message-ID is only logged, with no operator
     * mail, and is still answered like a normal reception.
     */
    private static final boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();
    /**
     * Serves both as the limit flag and as the monitor guarding currentlyActive and
     * maxThreadsActivatedInParallel in register, unregister and
     * logMaxReceiversActivatedInParallel.
     */
    private static final Bool maxActiveReached = new Bool();
    /**
     * Only ever incremented, so the thread names RCV-1, RCV-2, … never repeat within one process.
     */
    private static final AtomicInteger currentNumber = new AtomicInteger();
    private static int currentlyActive = 0;
    private static int maxActiveAllowed;
    /**
     * High-water mark of concurrent receivers since the last call to
     * logMaxReceiversActivatedInParallel, which resets it to zero.
     */
    private static int maxThreadsActivatedInParallel = 0;
    /**
     * Stays null when no repeat interval is configured; isMaxActiveReached then never sends the
     * limit mail.
     */
    private static RepetitionCalculator mailRepetition;
    private final IOHandler ioHandler;
    private final Long serverId;
    private final Database db;
    private final ArchiveService archiveService;

    static {
        // Read configuration file
        // ========================
        try {
            // A missing or non-numeric limit makes parseInt throw NumberFormatException, so the
            // limit falls back to Integer.MAX_VALUE and the flag can in practice never be set.
            maxActiveAllowed = Integer.parseInt(PropertyReader.getLimitIncomingAs2());
        } catch (NumberFormatException ex) {
            maxActiveAllowed = Integer.MAX_VALUE;
        }
        try {
            // Same fallback idea: an unparsable repeat value disables the operator mail instead of
            // failing class initialisation.
            int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
            mailRepetition = new RepetitionCalculator(mailRepeat);
        } catch (NumberFormatException ex) {
            mailRepetition = null;
        }
    }

    public Receiver(IOHandler ioHandler) {
        super();
        this.ioHandler = ioHandler;
        // Every receiver gets its own Database and ArchiveService instance; nothing here shares
        // them between threads.
        this.db = new Database();
        this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(),
                PropertyReader.getJacarsPort(),
                PropertyReader.getJacarsScheme(),
                PropertyReader.getJacarsUsername(),
                PropertyReader.getJacarsPassword(),
                PropertyReader.getJacarsTimeout());
        // Looks up or creates the server row for this host's IP address and HTTP port. If the row
        // has no id, the constructor throws, so serverId is never null once construction succeeds.
        As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(), eas2s.getLicenseManager().getMyPortNoHttp());
        serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
    }

    @Override
    protected String getThreadName() {
        // Each call advances the shared counter, so a thread that asks for its name twice would
        // get two different numbers.
        return "RCV-" + currentNumber.incrementAndGet();
    }

    @Override
    protected boolean register() {
        // The counter is raised before the base registration is attempted. For example, with a
        // limit of 5, the fifth concurrent register sets the flag, and the next unregister, which
        // brings the count back to 4, clears it.
        synchronized (maxActiveReached) {
            currentlyActive++;
            if (currentlyActive >= maxActiveAllowed) {
                maxActiveReached.set(true);
            }
            if (currentlyActive > maxThreadsActivatedInParallel) {
                maxThreadsActivatedInParallel = currentlyActive;
            }
        }
        // The base class result decides whether run goes on or returns at once.
        return super.register();
    }

    @Override
    protected void unregister() {
        synchronized (maxActiveReached) {
            currentlyActive--;
            if (currentlyActive < maxActiveAllowed) {
                maxActiveReached.set(false);
            }
        }
        super.unregister();
    }

    /**
     * Reads the flag without taking the lock. While the flag is set, RepetitionCalculator.repeat
     * decides whether this particular call also triggers the operator mail, so repeated checks do
     * not mail on every call.
     */
    public static boolean isMaxActiveReached() {
        if (maxActiveReached.booleanValue()) {
            // no operator mail repetition configured when mailRepetition is null
            if (mailRepetition != null && mailRepetition.repeat()) {
                OperatorMailCreator.createReceiveTransferThreadLimitOperatorMail("AS2");
            }
            return true;
        } else {
            return false;
        }
    }

    public static void logMaxReceiversActivatedInParallel() {
        // Logging and resetting under the same lock as register means a receiver starting in
        // between cannot lose its contribution to the peak.
        synchronized (maxActiveReached) {
            logger.info("max parallel AS2 receive threads: {}", maxThreadsActivatedInParallel);
            maxThreadsActivatedInParallel = 0;
        }
    }

    /**
     * Main receiver thread.
     * Receives the data from a partner, creates the receiving transaction and
     * generates the MDN for the received message when asynchronous MDNs are
     * requested.
     * If the received message is an MDN the corresponding transaction (sender)
     * will be updated.
     */
    @Override
    public void run() {
        // When registration is refused, the thread neither reads the connection nor unregisters.
        if (!register()) {
            return;
        }
        logger.info("### START RECEIVER THREAD ###");
        logger.info("protocol: HTTP{}, local port: {}, remote host: {}", ioHandler.isSsl() ? "/S" : "", ioHandler.getLocalPort(), ioHandler.getRemoteAddress());
        // The trace holds the received bytes. Later it is either written to file with an error
        // flag or discarded, depending on which path the message takes.
        IOTrace ioRcvTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        ErrorState err = new ErrorState();
        DeEnveloper deEnveloper = new DeEnveloper(ioHandler);
        // readMessage has already replied or logged on failure and returns null. The cleanup is
        // repeated here because the try/finally below has not been entered yet.
        MimeMessage rawMesg = readMessage(deEnveloper, ioRcvTrace);
        if (rawMesg == null) {
            ioHandler.close();
            logger.info("### END RECEIVER THREAD ###");
            unregister();
            return;
        }
        try {
            String as2from = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-from"));
            String as2to = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-to"));
            // getPartner may return null and record an error in err. Processing continues anyway,
            // so the sender still gets a reply and, for ordinary messages, a transaction is still
            // written.
            Partner partner = getPartner(as2to, as2from, err, deEnveloper.isHttpUpload());
            ioRcvTrace.attachPartner(partner);
            String msgid = deEnveloper.getHeaderValue("message-id");
            // When the sender sends no Message-ID, a synthetic one of the form
            // <UPLOAD-timestamp-sequence> is built, so the transaction still has a unique key for
            // duplicate detection.
            if (msgid == null) {
                msgid = "<UPLOAD-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + ">";
            }
            String subject = getSubject(deEnveloper);
            String coreMsgId = Helper.getCoreId(msgid);
            // A non-null e-i-extension-fetch header alone selects the fetch path below, regardless
            // of any payload.
            String fetchrequest = deEnveloper.getHeaderValue("e-i-extension-fetch");
            String fetchhost = deEnveloper.getHeaderValue("e-i-extension-fetch-host");
            String fetchport = deEnveloper.getHeaderValue("e-i-extension-fetch-port");
            String fetchuri = deEnveloper.getHeaderValue("e-i-extension-fetch-uri");
            String notification = deEnveloper.getHeaderValue("disposition-notification-to");
            String dispNotOptions = deEnveloper.getHeaderValue("disposition-notification-options");
            String receiptOption = deEnveloper.getHeaderValue("receipt-delivery-option");
            DeEnveloper.UrlSpec mdnUrl = getMdnUrl(receiptOption, deEnveloper);
            DeEnveloper.MICSpec micRequest = null;
            String micAlg = null;
            // The disposition options are kept only if a MIC request can be parsed from them.
            // Otherwise they are nulled, which later makes newTransaction set signmdn to 0 and
            // yields an unsigned MDN.
            if (dispNotOptions != null) {
                micRequest = DeEnveloper.getMicFromDNO(dispNotOptions);
                if (micRequest == null) {
                    dispNotOptions = null;
                } else {
                    micAlg = DeEnveloper.getMicAlgFromSpec(micRequest);
                    logger.debug("MIC requested: {}", micRequest.getMic());
                    logger.debug("MIC algorithm: {}", micAlg);
                }
            }
            // The decoder gets the MIC request so it can compute the digest returned later by
            // getMessageDigest. Decryption and verification problems are written into err, not
            // thrown.
            MimeDecoder mimeDecoder = new MimeDecoder(partner, err, micRequest);
            MimeMessage decodedMessage = mimeDecoder.decodeData(rawMesg);
            String remoteServerIdentification = deEnveloper.getRemoteServerIdentification();
            boolean isReport = isReport(decodedMessage);
            // For reports, every MDN body part is scanned into the de-enveloper before the mdn_
            // header lookups further down are made.
            if (isReport) {
                logger.info("MDN received from {}", remoteServerIdentification);
                retrieveMdnInfos(decodedMessage, deEnveloper);
            } else {
                logger.info("message received from {}", remoteServerIdentification);
            }
            String origmsgid = deEnveloper.getHeaderValue("mdn_original-message-id");
            // Without an original Message-ID, a random UUID is used, so the lookup in
            // updateTransaction finds no sending transaction and the MDN is only acknowledged.
            String coreOrigMsgId = origmsgid == null ? UUID.randomUUID().toString() : Helper.getCoreId(origmsgid);
            String sndrfile = getSenderFilename(decodedMessage, deEnveloper, isReport);
            if (fetchrequest == null) {
                logger.info("received file '{}' ({} bytes, Message-ID: {})", sndrfile, mimeDecoder.getFileSize(), coreMsgId);
            } else {
                logger.info("received fetch request");
            }
            ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
            atts.setSignCertSerialNumber(mimeDecoder.getVerifiedCertSerialNumber());
            atts.setSignCertAlias(mimeDecoder.getVerifiedCertKeyAlias());
            // Only true when both Disposition-Notification-To and Receipt-Delivery-Option are
            // present, which is the same combination confirmMessageReception treats as an
            // asynchronous MDN.
            atts.setSendMDN((notification != null) && (receiptOption != null));
            atts.setPartner(partner);
            // Report handling takes precedence over fetch handling; a fetch header on a
            // multipart/report is ignored.
            if (isReport) {
                finalizeReportProcessing(coreOrigMsgId, deEnveloper, atts, err, partner, decodedMessage, rawMesg, ioRcvTrace, remoteServerIdentification);
            } else if (fetchrequest != null) {
                finalizeFetchRequestProcessing(fetchhost, fetchport, fetchuri, partner, err, ioRcvTrace, remoteServerIdentification);
            } else {
                finalizeMessageProcessing(partner, coreMsgId, ioRcvTrace, as2from, as2to, subject, dispNotOptions, mdnUrl, micAlg, mimeDecoder, sndrfile, deEnveloper, err, atts, decodedMessage, notification, receiptOption, msgid, remoteServerIdentification);
            }
        } finally {
            // Runs for every path once a message was read, including when an exception escapes the
            // processing, so the socket is closed and the active count is lowered.
            ioHandler.close();

            logger.info("### END RECEIVER THREAD ###");

            unregister();
        }
    }

    /**
     * Unlike the other paths, partner status is recorded only when the MDN matched a sending
     * transaction. The logging context set while updating it is cleared even if the update throws.
     */
    private void finalizeReportProcessing(String coreOrigMsgId, DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage decodedMessage, MimeMessage rawMesg, IOTrace ioRcvTrace, String remoteServerIdentification) {
        try {
            Transaction t = updateTransaction(coreOrigMsgId, deEnveloper, atts, err, partner, decodedMessage, rawMesg);
            // Errors of the partner-disabled kind are excluded from the trace error flag, so such
            // traces are written as ordinary ones.
            ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
            ioRcvTrace.writeTraceToFile();
            if (t != null) {
                PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
            }
        } finally {
            Logging.resetTransactionParameter();
        }
    }

    /**
     * The transaction returned by handleFetchRequest is never written to the database; it only
     * carries an error flag and text for the status record and the tracking event.
     */
    private void finalizeFetchRequestProcessing(String fetchhost, String fetchport, String fetchuri, Partner partner, ErrorState err, IOTrace ioRcvTrace, String remoteServerIdentification) {
        Transaction t = handleFetchRequest(fetchhost, fetchport, fetchuri, partner, err);
        ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
        ioRcvTrace.writeTraceToFile();
        PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
    }

    private void finalizeMessageProcessing(Partner partner, String coreMsgId, IOTrace ioRcvTrace, String as2from, String as2to, String subject, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl, String micAlg, MimeDecoder mimeDecoder, String sndrfile, DeEnveloper deEnveloper, ErrorState err, ReceivedMessageAttributes atts, MimeMessage decodedMessage, String notification, String receiptOption, String msgid, String remoteServerIdentification) {
        // A message is discarded only when receiving is disabled and stopReceiving equals 1. A
        // disabled partner with any other stopReceiving value still gets a stored transaction,
        // carrying the partner-disabled error that getPartner set.
        if ((partner != null) && (partner.isReceiveDisabled()) && (partner.getStopReceiving() == 1)) {
            rejectMessage(coreMsgId, ioRcvTrace);
        } else {
            storeMessage(partner, coreMsgId, ioRcvTrace, as2from, as2to, subject, dispNotOptions, mdnUrl, micAlg, mimeDecoder, sndrfile, deEnveloper, err, atts, decodedMessage, notification, receiptOption, msgid, remoteServerIdentification);
        }
    }

    /**
     * No transaction, file or tracking event is created; the sender receives a 503 and the trace
     * is dropped.
     */
    private void rejectMessage(String coreMsgId, IOTrace ioRcvTrace) {
        confirmMessageRejection();
        logger.warn("Message reception is completely disabled for the partner. The received message (Message-ID: {}) is discarded.", coreMsgId);
        ioRcvTrace.disposeTrace();
    }

    /**
     * The finally clears the logging context that createTransaction attaches to the transaction,
     * so the next log lines of this thread do not carry its ids.
     */
    private void storeMessage(Partner partner, String coreMsgId, IOTrace ioRcvTrace, String as2from, String as2to, String subject, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl, String micAlg, MimeDecoder mimeDecoder, String sndrfile, DeEnveloper deEnveloper, ErrorState err, ReceivedMessageAttributes atts, MimeMessage decodedMessage, String notification, String receiptOption, String msgid, String remoteServerIdentification) {
        try {
            Transaction t = createTransaction(as2from, as2to, partner, subject, coreMsgId, dispNotOptions, mdnUrl, micAlg, mimeDecoder, sndrfile, deEnveloper, err, atts, decodedMessage, ioRcvTrace, notification, receiptOption, msgid);
            ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
            ioRcvTrace.writeTraceToFile();
            PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
        } finally {
            Logging.resetTransactionParameter();
        }
    }

    /**
     * Returns null both when no Receipt-Delivery-Option was sent and when it cannot be parsed.
     * newTransaction then takes the remote address with port 0 as the reply target.
     */
    private DeEnveloper.UrlSpec getMdnUrl(String receiptOption, DeEnveloper deEnveloper) {
        if (receiptOption != null) {
            DeEnveloper.UrlSpec mdnUrl = deEnveloper.getUrlFromRDO(receiptOption);
            if (mdnUrl != null) {
                logger.debug("MDN URL, server: {}", mdnUrl.getServer());
                logger.debug("MDN URL, port: {}", mdnUrl.getPortno());
                logger.debug("MDN URL, URI: {}", mdnUrl.getUri());
                logger.debug("MDN URL, email: {}", mdnUrl.getEmail());
                logger.debug("MDN URL, SSL: {}", mdnUrl.isSsl());
            }
            return mdnUrl;
        } else {
            return null;
        }
    }

    /**
     * Extracts the value of MIME header field subject from the AS2 header.
     *
     * @param deEnveloper an enveloper instance.
     * @return String subject.
     */
    private String getSubject(DeEnveloper deEnveloper) {
        // Decodes RFC 2047 encoded words, for example =?UTF-8?Q?Rechnung?= becomes Rechnung. If
        // the charset is unsupported, the raw header value is kept.
        String subject = deEnveloper.getHeaderValue("subject");
        if (subject != null) {
            try {
                subject = MimeUtility.decodeText(subject);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return subject;
    }

    private void confirmReportReception() {
        try {
            // A broken connection is only logged. The transaction changes made before this reply
            // are not rolled back.
            ioHandler.writeFile(Enveloper.httpAck());
        } catch (IOException ex) {
            logger.error("lost communication session", ex);
        }
    }

    private void confirmFetchRequest(Transaction t, ErrorState err) {
        try {
            logger.debug("FETCH REQUEST - SENDING ACK");
            // The ACK body is the status text that verifyFetchRequest or the port check left in
            // err. The transaction parameter plays no part in the reply.
            ioHandler.writeFile(Enveloper.httpAck(err.getErrorMessage()));
        } catch (IOException ex) {
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.error("lost communication session");
        }
    }

    private void confirmMessageRejection() {
        try {
            // Same 503 text as sendNAck, but it is used when reception is stopped completely and
            // no transaction exists.
            ioHandler.writeFile(Enveloper.httpNoService("503 - Service Unavailable - Partner Disabled"));
        } catch (IOException ex) {
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.error("lost communication session");
        }
    }

    /**
     * Confirms the transaction to the sender.
     *
     * @param err the error state.
     * @param partner the partner profile.
     * @param t the receiving transaction.
     */
    private void confirmMessageReception(ErrorState err, Partner partner, Transaction t, String notification, String receiptOption, String msgid) {
        // The branches are tried in order. A partner with enabled 0 gets a 503, and its
        // transaction is closed with status 8 and error 1. Without Disposition-Notification-To, a
        // plain ACK is sent and the status becomes 2. With it but without Receipt-Delivery-Option,
        // a synchronous MDN is sent and the status becomes 3. With both, the asynchronous path
        // runs. Duplicates also pass through here, so a re-sent message gets the same kind of
        // reply again.
        try {
            if ((partner != null) && (partner.getEnabled() == 0)) {
                sendNAck(t);
                updateTransactionAsNotAcknowledged(t);
            } else if (notification == null) {
                sendAck(t);
                updateTransactionAsAcknowledged(t, 2);
            } else if (receiptOption == null) {
                // sendSyncMdn writes the AS2 ids onto the partner object, so an empty Partner
                // stands in when no profile was found.
                sendSyncMdn(t, partner == null ? new Partner() : partner, err, msgid);
                updateTransactionAsAcknowledged(t, 3);
            } else {
                prepareAsyncMdn(t, err, partner);
            }
        } catch (IOException ex) {
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.error("lost communication session");
        } catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.error("problems during MDN signature generation");
        }
    }

    private void sendNAck(Transaction t) throws IOException {
        logger.info("received message - partner disabled - sending negative ACK");
        ioHandler.writeFile(Enveloper.httpNoService("503 - Service Unavailable - Partner Disabled"));
    }

    private void updateTransactionAsNotAcknowledged(Transaction t) {
        t.setStatus(8);
        t.setError(1);
        t.setDone(1);
        t.setInprocess(0);
        db.updateTransaction(t);
    }

    private void sendSyncMdn(Transaction t, Partner partner, ErrorState err, String msgid) throws Exception {
        // sync MDN sent to sender
        logger.debug("preparing MDN");
        // The transaction's own and partner ids are copied onto the profile the Enveloper uses, so
        // the MDN is addressed from the ids actually received, not from the stored profile.
        partner.setMyid(t.getMyid());
        partner.setHisid(t.getHisid());
        Enveloper enveloper = new Enveloper(Optional.ofNullable(serverId));
        enveloper.setPartner(partner);
        enveloper.setOrigMsgid(msgid);
        // The MIC computed while decoding and its algorithm go into the MDN. The last argument
        // tells createMDN whether a signed body follows.
        byte[] httpenv = enveloper.createMDN(err, t.getMic(), t.getMicalg(), t.getSignmdn() > 0);
        byte[] bb = null;
        // For a signed MDN, the plain MDN is wrapped as a MIME body part and signed with the
        // partner's keys. The HTTP header is then rebuilt from the signed bytes, and header and
        // body are written separately.
        if (t.getSignmdn() > 0) {
            // signed sync MDN sent to sender
            logger.debug("signing MDN");
            MimerForMdn mim = new MimerForMdn();
            mim.process(httpenv);
            Signer s = new Signer(partner);
            s.process(mim.getMimeBodyPart());
            bb = s.getRawProcessingResult();
            httpenv = enveloper.getHttpHeaderForSignedMDN(bb);
        }
        logger.info("received message - sending sync MDN");
        ioHandler.writeFile(httpenv);
        if (bb != null) {
            ioHandler.writeFile(bb);
        }
        // The outgoing MDN gets its own send-direction trace, with the same rule for the error
        // flag as the receive trace.
        IOTrace ioSndTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
        ioSndTrace.prepareTrace(httpenv, bb);
        ioSndTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
        ioSndTrace.attachPartner(partner);
        ioSndTrace.writeTraceToFile();
    }

    private void prepareAsyncMdn(Transaction t, ErrorState err, Partner partner) throws IOException {
        // check whether another MDN transfer is pending and that no new MDN is to be written
        if (isMdnTransferPending(t)) {
            logger.info("previous MDN transfer pending - suppressing additional MDN");
        } else {
            logger.info("received message - sending ACK");
            logger.info("asynchronous MDN will be sent later");
            ioHandler.writeFile(Enveloper.httpAck());
            // Status 2 with inprocess 1 and done 0 keeps the transaction open until the
            // asynchronous MDN has been sent.
            t.setStatus(2);
            t.setInprocess(1);
            t.setDone(0);
            db.updateTransaction(t);
            // The MDN file is created at once when there is an error, the partner has autoack set,
            // or this is the connect version. In each of these cases it is skipped if the partner
            // postpones asynchronous MDNs until command execution.
            if ((err.hasError() || isAutoAsyncMdnEnabled(partner)
                    || eas2s.isConnectVersion())
                    && !Helper.postponeAsyncMdnUntilCommandExecution(partner)) {
                OutgoingMdnCreator omc = new OutgoingMdnCreator(t);
                omc.createMdnFile(err, null);
            }
        }
    }

    private static boolean isAutoAsyncMdnEnabled(Partner partner) {
        // A missing profile never counts as auto-acknowledging.
        return (partner != null) && (partner.getAutoack() != 0);
    }

    private static boolean isMdnTransferPending(Transaction t) {
        return t.getStatus() == 11 || t.getStatus() == 12;
    }

    private void sendAck(Transaction t) throws IOException {
        logger.info("received message - sending ACK");
        ioHandler.writeFile(Enveloper.httpAck());
    }

    private void updateTransactionAsAcknowledged(Transaction t, int status) {
        // The caller chooses the status, 2 for a plain ACK or 3 after a synchronous MDN. Both
        // close the transaction as done and no longer in process.
        t.setStatus(status);
        t.setDone(1);
        t.setInprocess(0);
        db.updateTransaction(t);
    }

    /**
     * Processes the transaction from a fetch request. Updates partner profile,
     * send acknowledgement to sender.
     *
     * @param fetchhost e-i-extension-fetch-host header field.
     * @param fetchport e-i-extension-fetch-port header field.
     * @param fetchuri e-i-extension-fetch-uri header field.
     * @param partner located partner profile.
     * @param err error state.
     */
    private Transaction handleFetchRequest(String fetchhost, String fetchport, String fetchuri, Partner partner, ErrorState err) {
        // Only the SQL failure branch changes this transaction. Otherwise it reaches
        // confirmFetchRequest and the tracking event with its default fields.
        Transaction t = new Transaction();
        logger.debug("PROCESSING FETCH REQUEST");
        logger.debug("host: {}", fetchhost);
        logger.debug("realhost: {}", ioHandler.getRemoteAddress());
        logger.debug("port: {}", fetchport);
        logger.debug("uri: {}", fetchuri);

        // Verification guarantees a non-null partner before its fields are changed below; on
        // failure err already holds the 4xx or 5xx text for the reply.
        if (verifyFetchRequest(partner, err)) {
            // The partner's server address is replaced by the address of the connecting peer, not
            // by the e-i-extension-fetch-host header, which is only logged.
            partner.setServer(ioHandler.getRemoteAddress());

            try {
                partner.setPortno(Integer.parseInt(fetchport));
                partner.setUri(fetchuri);
                logger.debug("UPDATING PARTNER PROFILE");
                // The profile update and the release share one try. If the update fails, frozen
                // transactions are not released and the SQL error ends up in t. A missing or
                // non-numeric fetch port leaves the profile as it is and is answered as a bad request.
                db.updPartner(partner);
                logger.debug("RELEASING FROZEN TRANSACTIONS FOR {}", partner.getPid());
                db.releaseFrozenTransactions(partner.getPid());
            } catch (SQLException ex) {
                if (logger.isDebugEnabled()) {
                    ex.printStackTrace();
                }
                t.setError(1);
                t.setDescr("LOCAL: " + ex.getMessage());
            } catch (NumberFormatException ex) {
                logger.debug("                     - fetch port missing or not numeric");
                err.setErrorMessage("400 Bad Request - fetch port missing or not numeric");
            }
        } else {
            logger.debug("FETCH REQUEST REJECTED");
        }

        // This is sent whether or not the request was verified. The body is the status text
        // verifyFetchRequest or the fetch port check left in err, for example "200 OK".
        confirmFetchRequest(t, err);

        // The tracking event is queued for verified and rejected requests alike.
        TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
        TTHandler.queueEvent(event);
        return t;
    }

    /**
     * Creates the receiving transaction, saves the data to the file system,
     * updates the transaction for further handling.
     *
     * @param as2from the value of the as2 from header field.
     * @param as2to the value of the as2 to header field.
     * @param partner the matching partner profile.
     * @param subject the value of the subject header field.
     * @param coreMsgId the Message-Id of the received data.
     * @param dispNotOptions the value of the disposition notification options
     * header field.
     * @param mdnUrl the MDN URL derived from the receipt delivery options
     * header field.
     * @param micAlg the MIC algorithm derived from the disposition notification
     * options header field.
     * @param mdec the Mime decoder.
     * @param sndrfile the name of the received data file from the sender.
     * @return new transaction.
     */
    private Transaction createTransaction(String as2from, String as2to, Partner partner, String subject, String coreMsgId, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl, String micAlg, MimeDecoder mdec, String sndrfile, DeEnveloper deEnveloper, ErrorState err, ReceivedMessageAttributes atts, MimeMessage mesg, IOTrace ioRcvTrace, String notification, String receiptOption, String msgid) {
        Transaction t;
        // The global lock makes the insert, the duplicate lookup, the file save and the follow-up
        // updates one unit across all receiver threads. Two copies of the same Message-ID
        // therefore cannot both be treated as new.
        synchronized (Transaction.getGlobalTransactionLock()) {
            boolean newTransaction = false, mayTransmit = false;
            try {
                // writeTransaction throws DuplicateKeyException when the stored Message-ID already
                // exists. The existing receiving transaction is then loaded with the same
                // backslash-stripped key newTransaction used.
                t = newTransaction(as2from, as2to, partner, subject, coreMsgId, dispNotOptions, mdnUrl, micAlg, mdec, sndrfile);
                t.setPureHttp(deEnveloper.isHttpUpload() ? 1 : 0);
                db.writeTransaction(t);
                newTransaction = true;
                mayTransmit = true;
            } catch (DuplicateKeyException ex) {
                t = db.getTransactionFromMsgId(coreMsgId.replaceAll(BACKSLASH, ""), "R");
                // A re-transmission is granted when the earlier attempt ended with an error or
                // with status 8, the state left when a disabled partner was answered with a 503.
                // Any other earlier state makes the message a duplicate.
                if (t.getError() != 0) {
                    mayTransmit = true;
                }
                if (t.getStatus() == 8) {
                    mayTransmit = true;
                }
                // The reused transaction is marked as a duplicate even when re-transmission is
                // granted.
                t.setDuplicateMessageId(true);
            }
            Logging.setTransactionParameter(t);
            if (mayTransmit) {
                if (!newTransaction) {
                    logger.warn("re-transmission granted for Message-ID: {}", t.getMsgid());
                }
                // This clears the old error and description and, for a re-transmission, keeps the
                // docid it already has.
                updateTransactionForProcessableMessage(t, err);
            } else {
                // A rejected duplicate keeps its stored status. Only the description is
                // overwritten, and only in memory unless a later update writes it.
                logger.warn("duplicate message, Message-ID: {}", t.getMsgid());
                err.setDuplicateErr(true);
                err.setErrorMessage("duplicate message, Message-ID: " + t.getMsgid());
                t.setDescr("LOCAL: " + err.getErrorMessage());
            }
            atts.setTransaction(t);
            // Partner errors, including partner-disabled ones, still let the payload be stored;
            // any other error recorded in err skips storage.
            if (!err.hasError() || err.isPartnerErr() || err.isPartnerDisabledErr()) {
                // A received certificate is stored by CertificateSaver instead. No file-delivered
                // event is queued and the transaction is not updated again here.
                if (!mdec.haveReceivedCertificate()) {
                    MessageSaver.FileInfo[] usedFileNames = saveMessage(atts, mesg, ioRcvTrace, t, partner);
                    TTEvent event = TTEventFactory.createFileDeliveredEvent(t, partner, usedFileNames);
                    TTHandler.queueEvent(event);
                    // saveMessage changed the file name, checksum, AS2 name or multifile flag on
                    // the transaction, so it is written again after the event is queued.
                    db.updateTransaction(t);
                } else {
                    CertificateSaver cs = new CertificateSaver(atts);
                    cs.saveDataToFileSystem(mesg);
                }
            }
        }
        // The operator mail, the reply to the sender and the tracking event all happen after the
        // global lock is released.
        if (err.hasError()) {
            if (err.isDuplicateErr() && !treatDuplicateMessageAsError) {
                // handle as positive case
                logger.warn("received duplicate message (Message-ID: {}) - silently ignoring", t.getMsgid());
            } else {
                logger.warn("transaction is erroneous - sending operator mail");
                OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);
            }
        }
        // Each outcome, including a rejected duplicate, is answered here, so the reply type
        // depends only on the partner and the notification headers.
        confirmMessageReception(err, partner, t, notification, receiptOption, msgid);
        TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
        TTHandler.queueEvent(event);
        return t;
    }

    /**
     * The same two checksum fields are filled for single-file transactions and for each multifile
     * row.
     */
    private void storeChecksum(ChecksumAware checksumAwareEntity, MessageSaver.FileInfo fileInfo) {
        checksumAwareEntity.setChecksumAlgorithm(fileInfo.getChecksumAlgorithm());
        checksumAwareEntity.setChecksumDigest(fileInfo.getChecksumDigest());
    }

    private MessageSaver.FileInfo[] saveMessage(ReceivedMessageAttributes atts, MimeMessage mesg, IOTrace ioRcvTrace, Transaction t, Partner partner) {
        // save data to file system
        final MessageSaver messageSaver = new MessageSaver(atts, Optional.ofNullable(serverId));
        messageSaver.saveDataToFileSystem(mesg, Optional.of(ioRcvTrace));
        MessageSaver.FileInfo[] usedFileNames = messageSaver.getUsedFileNames();
        // For more than one file, existing multifile rows are deleted first, so a re-transmission
        // does not keep stale rows. One row is then written and one archive call made per file.
        // For example, three files give multifile 1 and three rows.
        if (usedFileNames.length > 1) {
            // data is stored in more than one file
            t.setMultifile(1);
            db.delMultifile(t.getId());
            for (MessageSaver.FileInfo fi : usedFileNames) {
                Multifile mf = new Multifile();
                mf.setTid(t.getId());
                mf.setName(fi.getPhysfile());
                mf.setAs2name(fi.getAs2name());
                mf.setContType(fi.getContType());
                mf.setContId(fi.getContId());
                mf.setSize(fi.getFileSize());
                storeChecksum(mf, fi);
                archiveService.archiveFile(t, partner, fi);
                db.writeMultifile(mf);
            }
        } else {
            // data is stored in a single file
            t.setName(usedFileNames[0].getPhysfile());
            storeChecksum(t, usedFileNames[0]);
            archiveService.archiveFile(t, partner, usedFileNames[0]);
            if (!StringUtils.isEmpty(usedFileNames[0].getAs2name())) {
                t.setAs2Name(usedFileNames[0].getAs2name());
            }
            if (!StringUtils.isEmpty(usedFileNames[0].getContType())) {
                t.setContType(usedFileNames[0].getContType());
            }
        }
        return usedFileNames;
    }

    /**
     * Updates the receiving transaction for further handling.
     *
     * @param t the transaction being updated.
     * @param err the error state.
     */
    private void updateTransactionForProcessableMessage(Transaction t, ErrorState err) {
        // Status 1, no error and an empty description are set first; an error in err then
        // reapplies the error flag and the text.
        t.setStatus(1);
        t.setInprocess(0);
        t.setError(0);
        t.setDescr("");
        if (err.hasError()) {
            t.setError(1);
            t.setDescr("LOCAL: " + err.getErrorMessage());
        }
        // A docid is drawn only once per transaction from the server-scoped sequence. orgDocid and
        // ttId are derived from it, and the logging context is refreshed so later log lines carry
        // them.
        if (t.getDocid() == null) {
            t.setDocid(db.getNextDocId(serverId));
            t.setOrgDocid(t.getDocid());
            t.setTtId(TTEventFactory.generateTtIdFromOriginalDocumentId(t.getDocid()));
            Logging.setTransactionParameter(t);
            logger.info("received data from partner '{}', generated docid: {}, generated ttId: {}", t.getPid(), t.getOrgDocid(), t.getTtId());
        }
        db.updateTransaction(t);
    }

    /**
     * Processes an MDN. Updates the message state of the e-i Transaction and
     * stores the MDN for further evaluation.
     *
     * @param coreOrigMsgId the Message-Id of the message for which the MDN has
     * been received.
     * @param deEnveloper the enveloper holding the MDN header values.
     * @param atts the attributes of the received message.
     * @param err an error state.
     * @param partner the partner profile.
     * @param mesg the decoded MDN message.
     * @param rawMesg the raw MDN message.
     * @return the original transaction or null when it is unknown.
     */
    private Transaction updateTransaction(String coreOrigMsgId, DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage mesg, MimeMessage rawMesg) {
        logger.info("MDN for MSGID: {}", coreOrigMsgId);
        // Only sending transactions (direction S) are matched. The sender receives a plain ACK
        // whether or not a match was found.
        Transaction t = db.getTransactionFromMsgId(coreOrigMsgId, "S");
        if (t != null) {
            atts.setTransaction(t);
            updateOriginalTransaction(deEnveloper, atts, err, partner, mesg, rawMesg);
        } else {
            logger.warn("The MDN cannot be assigned to any transaction. The Received Message ID is unknown.");
        }
        confirmReportReception();
        return t;
    }

    private void updateOriginalTransaction(DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage mesg, MimeMessage rawMesg) {
        Transaction transaction = atts.getTransaction();
        Logging.setTransactionParameter(transaction);
        // The retry candidate wraps the transaction for the file moves and the delivery report
        // that happen after the MDN is evaluated.
        RetryCandidate acknowledgedItem = new RetryCandidate(db, transaction);
        TransactionLock lock = new TransactionLock(transaction, true);
        try {
            // Status information is reloaded from the database while the lock is held, so the
            // branch below is chosen from the stored status, not from the copy loaded earlier.
            db.updateStatusInfo(transaction);
            if (transaction.getStatus() == 0) {
                handleMDNForNeverSentTransaction(transaction);
            } else {
                handleMDNForSentTransaction(deEnveloper, atts, err, partner, mesg, rawMesg, acknowledgedItem);
            }
        } finally {
            // The lock is released before the tracking event is queued; the event is queued even
            // when the MDN was ignored or the transaction was never sent.
            lock.release();
        }
        String disposition = deEnveloper.getHeaderValue("mdn_disposition");
        TTEvent event = TTEventFactory.createMdnRcvEvent(transaction, partner, disposition);
        TTHandler.queueEvent(event);
    }

    private void handleMDNForNeverSentTransaction(Transaction t) {
        // Only the description is changed; status and error flags stay as they are.
        String message = "Received an MDN for a transaction that has not yet been sent.";
        logger.warn(message);
        t.setDescr(message);
        db.updateTransaction(t);
    }

    private void handleMDNForSentTransaction(DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage mesg, MimeMessage rawMesg, RetryCandidate acknowledgedItem) {
        Transaction transaction = atts.getTransaction();
        // Status 3 is what updatingTransactionFromMDN sets when it closes a transaction, so a
        // second MDN for it is ignored without any update.
        if (transaction.getStatus() == 3) {
            // not harmful, but strange
            logger.warn("** STRANGE! - MDN RECEIVED FOR ALREADY COMPLETED TRANSACTION **");
            return;
        }
        if (transaction.getStatus() == 5) {
            // not harmful, but strange - shouldn't happen
            String disposition = deEnveloper.getHeaderValue("mdn_disposition");
            handleMDNForStoppedTransaction(atts.getPartner(), transaction, disposition);
            return;
        }

        // The order matters: the transaction is updated and saved first, then the MDN is stored,
        // and only then is the final error flag checked to choose between a delivery report and an
        // auto-stop.
        updatingTransactionFromMDN(deEnveloper, err, partner, transaction, acknowledgedItem);

        storeMDN(atts, mesg, rawMesg, transaction);

        if (transaction.getError() == 0) {
            acknowledgedItem.createDeliveryReport();
        } else if (transaction.getErrorHandling() == 2) {
            // evaluate MDN error handling attribute  = "limited"
            // initiate auto stop
            logger.info("limited error handling activated - initiating auto-stop");
            transaction.doAutoStop();
            db.updateTransaction(transaction);
        }
    }

    private void handleMDNForStoppedTransaction(Partner partner, Transaction t, String disposition) {
        // not harmful, but strange - shouldn't happen
        DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
            String message = "Received negative MDN for stopped transaction: " + mdnDisposition.text;
            t.setDescr(t.getDescr() != null ? t.getDescr() + "<br>" + message : message);
            OperatorMailCreator.createMdnErrorOperatorMail(partner, t);
            logger.warn("** STRANGE! - NEGATIVE MDN RECEIVED FOR STOPPED TRANSACTION **");
        } else {
            String message = "Received positive MDN for stopped transaction.";
            t.setDescr(t.getDescr() != null ? t.getDescr() + "<br>" + message : message);
            OperatorMailCreator.createMdnErrorOperatorMail(partner, t);
            logger.warn("** STRANGE! - POSITIVE MDN RECEIVED FOR STOPPED TRANSACTION **");
        }
        db.updateTransaction(t);
    }

    private void updatingTransactionFromMDN(DeEnveloper deEnveloper, ErrorState err, Partner partner, Transaction t, RetryCandidate acknowledgedItem) {
        // The MDN timeout is cleared in every case, including when the MDN itself could not be
        // processed.
        t.setMdntimeout(0);

        // Records whether the transaction had already been closed with an error before this MDN
        // arrived; this decides which file action follows.
        boolean wasErroneous = ((t.getError() != 0) && (t.getDone() != 0));

        // When processing the MDN failed locally, only the error flag and the text are set;
        // status, done and inprocess stay unchanged.
        if (err.hasError()) {
            t.setError(1);
            t.setDescr("LOCAL: error processing MDN - " + err.getErrorMessage());
        } else {
            String disposition = deEnveloper.getHeaderValue("mdn_disposition");
            DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
            if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
                // error in MDN
                handleNegativeMdn(partner, t, mdnDisposition);
            } else {
                handlePositiveMdn(partner, t, mdnDisposition);
            }
            t.setInprocess(0);
            t.setDone(1);
            t.setStatus(3);
            // The MIC is checked after the disposition, so a mismatch turns even a positive MDN
            // into an error.
            DeEnveloper.MICSpec mdnMic = getMdnMic(deEnveloper);
            if (mdnMic != null) {
                checkMdnMic(mdnMic, t);
            }
        }

        // File handling runs only for transactions not sent by direct transfer. A first error
        // moves the file to the errors directory, and a first success deletes it. A success after
        // an earlier error deletes the error copy, and a repeated error leaves the files alone.
        if (t.getDirectTransfer() == 0) {
            if (t.getError() != 0) {
                if (!wasErroneous) {
                    acknowledgedItem.moveToErrorsDir();
                }
            } else {
                if (!wasErroneous) {
                    acknowledgedItem.deleteFile();
                } else {
                    acknowledgedItem.deleteErrFile();
                }
            }
        }

        logger.debug("-- updating transaction --");
        db.updateTransaction(t);
    }

    private void storeMDN(ReceivedMessageAttributes atts, MimeMessage mesg, MimeMessage rawMesg, Transaction t) {
        // save MDN
        // =========
        if (PropertyReader.isInterfaceMdnWriteRes()) {
            ReportSaver rs = new ReportSaver(atts);
            rs.saveDataToFileSystem(mesg);
        }
        // store complete MDN message
        if (t.getRequestdr() > 1) {
            MdnMessages.storeMdnMessage(t.getId(), rawMesg);
        }
    }

    /**
     * Clearing the error and recording an error-free transfer may close an open partner incident;
     * the recovery mail goes out only at that transition.
     */
    private static void handlePositiveMdn(Partner partner, Transaction t, DeEnveloper.MdnDisposition mdnDisposition) {
        t.setError(0);
        IncidentStatus is = PartnerStatusManager.recordErrorFreeTransfer(t);
        if (is.hasRecoveredFromIncident()) {
            OperatorMailCreator.createPartnerRecoveredOperatorMail(partner, is.getPartnerStatus(), t);
        }
        // A processed-with-warning disposition keeps its remote text in the description; a plain
        // positive MDN clears it.
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning) {
            t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
        } else {
            t.setDescr("");
        }
    }

    /**
     * Each negative MDN mails the operator about the transaction. A second mail about the partner
     * follows only when this error opens a new incident.
     */
    private void handleNegativeMdn(Partner partner, Transaction t, DeEnveloper.MdnDisposition mdnDisposition) {
        t.setError(1);
        t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
        logger.warn("transaction is erroneous - sending operator mail");
        OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);
        IncidentStatus is = PartnerStatusManager.recordTransactionError(t);
        if (is.isNewIncident()) {
            OperatorMailCreator.createPartnerIncidentOperatorMail(partner, is.getPartnerStatus(), t);
        }
    }

    private DeEnveloper.MICSpec getMdnMic(DeEnveloper deEnveloper) {
        // Returns null when the MDN carries no received-content-mic, and in that case checkMdnMic
        // is never called.
        String receivedMic = deEnveloper.getHeaderValue("mdn_received-content-mic");
        if (receivedMic != null) {
            // MIC value found in received MDN
            DeEnveloper.MICSpec mdnMic = DeEnveloper.getMicFromRCM(receivedMic);
            logger.debug("received MIC: {}", mdnMic.getMic());
            logger.debug("MIC algorithm: {}", DeEnveloper.getMicAlgFromSpec(mdnMic));
            return mdnMic;
        } else {
            return null;
        }
    }

    private void checkMdnMic(DeEnveloper.MICSpec mdnMic, Transaction t) {
        // compare MICs
        // ============
        logger.debug("generated MIC: {}", t.getMic());
        logger.debug("MIC algorithm: {}", t.getMicalg());

        // A missing local MIC counts as a mismatch. For example, a local sha256 MIC against a
        // received sha1 value reports an algorithm mismatch, while equal or unknown local
        // algorithms report a plain MIC mismatch.
        if (t.getMic() != null && t.getMic().equals(mdnMic.getMic())) {
            logger.info("** MIC OK **");
        } else {
            logger.error("** MIC DOES NOT MATCH **");
            t.setError(1);
            if ((t.getMicalg() == null) || (t.getMicalg().equals(DeEnveloper.getMicAlgFromSpec(mdnMic)))) {
                t.setDescr("LOCAL: MIC MISMATCH DETECTED");
            } else {
                t.setDescr("LOCAL: MIC ALGORITHM MISMATCH DETECTED");
            }
        }
    }

    /**
     * Retrieves the sender file name from the received mime message.
     *
     * @param mesg mime message.
     * @param deEnveloper enveloper.
     * @param isReport true, if message is a MDN
     * @return String sender file name.
     */
    private String getSenderFilename(MimeMessage mesg, DeEnveloper deEnveloper, boolean isReport) {
        // Sources are tried in order: the MIME file name, the Content-Disposition header, then
        // "mdn" for reports. A non-report without a name stays null, and any name found is RFC
        // 2047 decoded.
        String senderFilename = null;
        try {
            senderFilename = mesg.getFileName();
        } catch (MessagingException ex) {
            // ignore
        }
        if (senderFilename == null) {
            // is the file name maybe in the content-disposition field?
            senderFilename = getSenderFilenameFromContentDisposition(deEnveloper);
        }
        if (senderFilename == null) {
            if (isReport) {
                senderFilename = "mdn";
            }
        }
        return rfc2047Decode(senderFilename);
    }

    /**
     * Retrieves the sender file name from the content disposition mime header.
     *
     * @param deEnveloper enveloper.
     * @return String sender file name or null when it does not exist
     */
    private String getSenderFilenameFromContentDisposition(DeEnveloper deEnveloper) {
        String senderFilename;
        try {
            String contentDisposition = deEnveloper.getHeaderValue("content-disposition");
            // Without a ";" there can be no parameters, so null is returned before any splitting.
            if ((contentDisposition == null) || (!contentDisposition.contains(";"))) {
                return null;
            }
            // The second ";"-part and the text after its "=" are taken. For example, attachment;
            // filename="order.xml" gives "order.xml" with quotes, which are stripped below; a part
            // without "=" raises the exception caught below and yields null.
            senderFilename = contentDisposition.split(";")[1].split("=")[1];
            // the file name may be enclosed in double quotes
            if (senderFilename.charAt(0) == '\"') {
                senderFilename = senderFilename.substring(1, senderFilename.length() - 1);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }

        return senderFilename;
    }

    /**
     * Retrieves important information from the 'disposition' and
     * 'original-message-id' header lines.
     *
     * @param mimeMessage mime message.
     */
    private void retrieveMdnInfos(MimeMessage mimeMessage, DeEnveloper deEnveloper) {
        // Each binary body part of the report is scanned in turn, so header values from later
        // parts are added on top of those from earlier ones.
        ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(mimeMessage);
        for (MimeHelper.BinaryMailBodyPart mdnPart : mdnParts) {
            deEnveloper.scanMdn(mdnPart.getContent());
        }
    }

    /**
     * Checks whether Mime Message is a Report.
     *
     * @param mesg mime message.
     * @return true, if received message is a report.
     */
    private boolean isReport(MimeMessage mesg) {
        try {
            // Any failure while checking the type counts as not a report, so the message is
            // processed as ordinary data.
            if (!mesg.isMimeType("multipart/report")) {
                return false;
            }
        } catch (Exception ex) {
            logger.warn("Could not check mime type of received message: {}", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Checks whether partner has been registered and settings are correct.
     *
     * @param as2to the receiver AS2 id.
     * @param as2from the sender AS2 id.
     * @param err error state.
     * @return partner in e-AS2 database
     */
    private Partner getPartner(String as2to, String as2from, ErrorState err, boolean httpUpload) {
        // A profile whose receiving is disabled is still returned, with the partner-disabled error
        // set. A mismatch between HTTP upload and AS2 also sets that error but returns null, so
        // later steps treat the sender like an unknown partner.
        Partner partner = db.getPartner(as2to, as2from, false);
        logger.info("AS2-From: {}", as2from);
        logger.info("AS2-To: {}", as2to);
        if (partner == null) {
            logger.warn("partner not found in e-AS2 configuration");
            err.setPartnerErr(true);
            err.setErrorMessage("partner not found in config database");
        } else if (partner.isReceiveDisabled()) {
            logger.warn("partner '{}' disabled in e-AS2 configuration", partner.getPid());
            err.setPartnerDisabledErr(true);
            err.setErrorMessage("partner disabled in config database");
        } else {
            if (httpUpload) {
                if (partner.getPurehttp() == 0) {
                    logger.warn("partner '{}' not enabled for HTTP upload", partner.getPid());
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for HTTP upload");
                    partner = null;
                }
            } else {
                if (partner.getPurehttp() != 0) {
                    logger.warn("partner '{}' not enabled for AS2- HTTP only", partner.getPid());
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for AS2 - HTTP only");
                    partner = null;
                }
            }
        }
        return partner;
    }

    /**
     * Reads the message from the socket. The read MimeMessage is used for
     * further processing.
     *
     * @param ioRcvTrace the trace buffer.
     * @return complete mime message or null when message could not be
     * successfully read.
     */
    private MimeMessage readMessage(DeEnveloper deEnveloper, IOTrace ioRcvTrace) {
        // All failures return null, but the trace is treated differently. An SSL handshake failure
        // discards it. A read overflow writes both buffers with the error flag. An unsupported
        // HTTP method such as GET discards it and is answered with an ACK. Any other exception
        // discards it.
        MimeMessage rawMessage;
        try {
            rawMessage = deEnveloper.readMessage();
            ioRcvTrace.prepareTrace(rawMessage);
            return rawMessage;
        } catch (SSLHandshakeException ex) {
            ioRcvTrace.disposeTrace();
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.warn("HTTP/S authentication problems: {}", ex.getMessage());
        } catch (IOHandler.ReadOverflowException ex) {
            ioRcvTrace.prepareTrace(ex.getBuffer1(), ex.getBuffer2());
            ioRcvTrace.setErrorState(true);
            ioRcvTrace.writeTraceToFile();
            logger.error("HTTP overflow error - please analyze IO trace");
        } catch (NoSuchMethodException nsm) {
            ioRcvTrace.disposeTrace();
            // HTTP method not supported (e.g. GET request); acknowledge it
            try {
                logger.trace("HTTP GET received from {}", ioHandler.getRemoteAddress());
                ioHandler.writeFile(Enveloper.httpAck());
            } catch (Exception io) {
                if (logger.isDebugEnabled()) {
                    io.printStackTrace();
                }
                logger.error(io.getMessage());
            }
        } catch (Exception ex) {
            ioRcvTrace.disposeTrace();
            if (logger.isDebugEnabled()) {
                ex.printStackTrace();
            }
            logger.error(ex.getMessage());
        }
        return null;
    }

    /**
     * Creates a new receiving transaction from the received header values.
     *
     * @param p the matching partner profile, may be null.
     * @return new transaction.
     */
    private Transaction newTransaction(String as2from, String as2to, Partner p, String subject, String coreMsgId, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl, String micAlg, MimeDecoder mdec, String sndrfile) {
        // Every field is set from the headers and the decoder, before any database write. The
        // Message-ID loses its backslashes so it matches the duplicate lookup key, and signmdn is
        // 1 exactly when MIC-bearing disposition options were sent.
        Transaction t = new Transaction();
        t.setError(0);
        t.setSmtp(0);
        t.setDescr("");
        t.setDir("R");
        t.setSignmdn(dispNotOptions != null ? 1 : 0);
        // backslashes are removed from the Message-ID
        t.setMsgid(coreMsgId.replaceAll(BACKSLASH, ""));
        t.setMic(mdec.getMessageDigest());
        t.setMicalg(micAlg);
        t.setName(sndrfile);
        t.setAs2Name(sndrfile);
        t.setSize(mdec.getFileSize());
        t.setSubject(subject);
        t.setMyid(as2to);
        t.setHisid(as2from);
        t.setServerId(serverId);
        // Without a profile, the transaction is still built, but with error 1 and no partner id,
        // so it can be stored and answered.
        if (p != null) {
            t.setPid(p.getPid());
            if (PropertyReader.isSecondaryInterfaceRootActive()) {
                t.setInterfaceRoot(p.getInterfaceRoot());
                t.setInterfaceUsage(p);
            }
        } else {
            t.setError(1);
            t.setDescr("LOCAL: partner profile not found");
        }
        // The asynchronous MDN target comes from the receipt delivery option; when it has no URI,
        // the e-mail address is stored in the URI field instead. Without an option, the remote
        // address with port 0 and an empty URI is recorded.
        if (mdnUrl != null) {
            t.setServer(mdnUrl.getServer());
            t.setPortno(mdnUrl.getPortno());
            t.setUri(mdnUrl.getUri());
            t.setMdnssl(mdnUrl.isSsl() ? 1 : 0);
            if (mdnUrl.getUri() == null) {
                t.setUri(mdnUrl.getEmail());
            }
        } else {
            t.setServer(ioHandler.getRemoteAddress());
            t.setPortno(0);
            t.setUri("");
        }
        return t;
    }

    /**
     * Checks the settings of the partner profile for the fetch request.
     *
     * @param partner the current partner profile.
     * @param err the error state.
     * @return true if settings are OK, else false.
     */
    private boolean verifyFetchRequest(final Partner partner, ErrorState err) {
        // Checks run in a fixed order, and the first failure decides the reply: 401 for a missing
        // profile, a missing encryption certificate alias or a failed signature check. Missing or
        // different retry patterns give 406, and any other recorded error gives 500. Only the
        // retry pattern "-" is accepted; for example, a profile with "5,10" gets 406.
        logger.debug("verify fetch request -");
        if (partner == null) {
            logger.debug("                     - profile not found");
            err.setErrorMessage("401 Unauthorized - profile not found");
            return false;
        }
        if (CertService.getEncryptionCertificateAlias(partner) == null) {
            logger.debug("                     - signature key not configured");
            err.setErrorMessage("401 Unauthorized - access not allowed");
            return false;
        }
        if (partner.getRetryPattern() == null) {
            logger.debug("                     - retry pattern not configured");
            err.setErrorMessage("406 Not Acceptable - configuration error");
            return false;
        }
        if (!partner.getRetryPattern().equals("-")) {
            // check for send now retry pattern
            logger.debug("                     - retry pattern wrong (not -)");
            err.setErrorMessage("406 Not Acceptable - configuration error");
            return false;
        }
        if (err.isVerifyErr() || err.isIntegrityErr()) {
            logger.debug("                     - signature verify failed");
            err.setErrorMessage("401 Unauthorized - signature verify failed");
            return false;
        }
        if (err.hasError()) {
            logger.debug("                     - transaction erroneous");
            err.setErrorMessage("500 Server Error");
            return false;
        }
        err.setErrorMessage("200 OK");
        return true;
    }

    /**
     * Null passes through unchanged, and an unsupported charset returns the input as received, so
     * callers never see an exception from decoding.
     */
    private String rfc2047Decode(final String str) {
        try {
            if (str == null)
                return null;
            else
                return MimeUtility.decodeText(str);
        } catch (UnsupportedEncodingException ex) {
            return str;
        }
    }

}
