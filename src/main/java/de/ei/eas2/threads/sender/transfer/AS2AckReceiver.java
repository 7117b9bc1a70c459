/*
 * Reads the HTTP reply that follows an AS2 send and records the outcome in the item's Transaction.
 * receive() wraps the I/O handler in a DeEnveloper, reads the acknowledgement and dispatches by
 * item kind. Replies to our own MDN sends are only marked finished. Replies to data sends are
 * unwrapped if signed, then treated as an MDN (disposition, MIC, storage) or a bare ACK, and
 * finally passed to retry, forwarding, operator-mail and async-MDN logic. Any exception goes
 * through handleError, which writes error status and may reopen the transaction before the
 * exception is rethrown. The handler is closed in the finally block.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Objects;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Receive and process MDN or ACK via HTTP. Handle multiparted MDN and signed
 * MDN.
 */
public class AS2AckReceiver extends AckReceiver {
	/**
	 * Both switches are read once when the class loads. The MDN switch governs replies whose
	 * content left an error on the transaction; the HTTP switch governs IOExceptions raised while
	 * reading or processing the reply.
	 */
	private final static PropertyStore.BooleanProperty errHandlingReplyMdnRetry = PropertyReader.isErrHandlingReplyMdnRetry();
	private static final PropertyStore.BooleanProperty errHandlingReplyHttpRetry = PropertyReader.isErrHandlingReplyHttpRetry();
	private final IOHandler h;
	/**
	 * Set by the dispatch handlers; it stays null if receive fails before any of them runs.
	 */
	private String remoteServerIdentification = null;

	/**
	 * initialize ACK receiver
	 *
	 * @param h
	 *            I/O handler
	 * @param part
	 *            partner information
	 * @param item
	 *            data item
	 */
	protected AS2AckReceiver(IOHandler h, SendPartner part, SendItem item) {
		super(part, item);
		this.h = h;
	}

	@Override
	public String getRemoteServerIdentification() {
		return this.remoteServerIdentification;
	}

	@Override
	public void receive() throws Exception {
		Transaction t = item.getTransaction();

		try {

			// Created before anything is read, so that writeIOTrace in handleError has a trace
			// object even when reading the reply throws.
			this.ioTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);

			DeEnveloper denv = new DeEnveloper(h, t.getId(), t.getOrgDocid());

			MimeMessage ackmsg = denv.readAcknowledgement();

			ioTrace.prepareTrace(ackmsg);

			// A SendMdnItem means we sent an MDN for an inbound transaction, so the content of the
			// reply is not evaluated.
			if (item instanceof SendMdnItem) {
				// MDN for inbound transaction
				handleResponseToMDNTransmission(denv, t);
			} else {
				// regular transaction
				handleResponseToDataTransmission(denv, t, ackmsg);
			}

		} catch (Exception e) {
			// The transaction fields are updated before the rethrow, so the caller sees the error
			// state.
			handleError(e, t);
			throw e;
		} finally {
			if (h != null) {
				h.close();
			}
		}
	}

	private void handleResponseToMDNTransmission(DeEnveloper denv, Transaction t) {
		this.remoteServerIdentification = denv.getRemoteServerIdentification();
		logger.info("ACK received from {} - ignoring message content, because we sent MDN.",
				this.remoteServerIdentification);
		// Uses the same status 3 as handleMDN, with mdnerror 0 and mdndone 1.
		t.setStatus(3);
		t.setMdnerror(0);
		t.setMdndone(1);
		// set default transaction status
		t.setInprocess(0);
		t.setDone(1);
	}

	private void handleResponseToDataTransmission(DeEnveloper denv, Transaction t, MimeMessage ackmsg)
			throws MessagingException, IOException {
		Partner p = part.getPartner();

		// If signature verification fails, the original multipart/signed message comes back. It is
		// then not multipart/report, so it is handled by handleACK: status 2, and an IOException
		// when the partner's ackmode is 1.
		MimeMessage msg = getMessageContent(ackmsg, t, p);

		if (msg.isMimeType("multipart/report")) {
			handleMDN(denv, t, msg, p);
		} else {
			handleACK(denv, t, p);
		}

		// set default transaction status
		t.setInprocess(0);
		t.setDone(1);
		doExtendedReceivedMdnErrorHandling(p, t);
	}

	private MimeMessage getMessageContent(MimeMessage message, Transaction t, Partner p) throws MessagingException {
		if (message.isMimeType("multipart/signed")) {
			logger.info("received signed MDN - verifying");
			return retrieveAndVerifySignedMDN(message, t, p);
		} else {
			logger.info("received ACK or sync MDN");
			return message;
		}
	}

	private MimeMessage retrieveAndVerifySignedMDN(MimeMessage signedMDN, Transaction transaction, Partner partner) {
		Verifier verifier = new Verifier(partner, signedMDN, false);
		try {
			return verifier.verify();
		} catch (Exception e) {
			logger.error("verification failed - ignoring MDN content");
			transaction.setError(1);
			transaction.setDescr("LOCAL: signature verification failed - " + e.getMessage());
			// The error flag and description are already set here, so checkMic will not overwrite
			// that description.
			return signedMDN;
		}
	}

	private void handleMDN(DeEnveloper denv, Transaction t, MimeMessage mdn, Partner p) {
		this.remoteServerIdentification = denv.getRemoteServerIdentification();
		logger.info("MDN received from {}.", this.remoteServerIdentification);
		// Must run before evaluateDisposition and checkMic, because they read the header values
		// that scanMdn collects from each body part.
		scanMDN(denv, mdn);
		evaluateDisposition(denv, t);
		checkMic(denv, t);
		storeMDN(mdn, t, p);
		t.setStatus(3);
	}

	private void scanMDN(DeEnveloper denv, MimeMessage mdn) {
		ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(mdn);
		for (MimeHelper.BinaryMailBodyPart mdnPart : mdnParts) {
			denv.scanMdn(mdnPart.getContent());
		}
	}

	private void evaluateDisposition(DeEnveloper denv, Transaction t) {
		String disposition = denv.getHeaderValue("mdn_disposition");
		DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
		// A failed disposition sets the error flag, and a processed-with-warning one only sets the
		// description. Any other type leaves the transaction unchanged.
		if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
			t.setError(1);
			t.setDescr("REMOTE: " + mdnDisposition.text);
		}
		if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning) {
			t.setDescr("REMOTE: " + mdnDisposition.text);
		}
	}

	private void checkMic(DeEnveloper denv, Transaction t) {
		String receivedMic = denv.getHeaderValue("mdn_received-content-mic");

		// Without a received-content-MIC header the MIC check is skipped entirely.
		if (receivedMic == null) {
			return;
		}

		DeEnveloper.MICSpec mdnMic = DeEnveloper.getMicFromRCM(receivedMic);

		logger.debug("received MIC: {}", mdnMic.getMic());

		String micAlg = DeEnveloper.getMicAlgFromSpec(mdnMic);
		logger.debug("MIC algorithm: {}", micAlg);

		logger.debug("generated MIC: {}", t.getMic());
		logger.debug("MIC algorithm: {}", t.getMicalg());

		// Only the MIC values are compared. The algorithms decide only which description is
		// written, and only if no earlier error was recorded.
		if (!t.getMic().equals(mdnMic.getMic())) {
			logger.error("** MIC DOES NOT MATCH **");
			if (t.getError() != 1) {
				t.setError(1);

				if (!t.getMicalg().equals(micAlg)) {
					t.setDescr("LOCAL: MIC ALGORITHM MISMATCH DETECTED");
				} else {
					t.setDescr("LOCAL: MIC MISMATCH DETECTED");
				}
			}
		} else {
			logger.info("** MIC OK **");
		}
	}

	private void storeMDN(MimeMessage mdn, Transaction t, Partner p) {
		if (PropertyReader.isInterfaceMdnWriteRes()) {
			
			ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
			atts.setPartner(p);
			atts.setTransaction(t);
			ReportSaver rs = new ReportSaver(atts);
			rs.saveDataToFileSystem(mdn);
		}

		// With requestdr of 2 or more, the MDN is also stored per transaction id.
		if (t.getRequestdr() > 1) {
			MdnMessages.storeMdnMessage(t.getId(), mdn);
		}
	}

	private void handleACK(DeEnveloper denv, Transaction t, Partner p) throws IOException {
		this.remoteServerIdentification = denv.getRemoteServerIdentification();
		logger.info("ACK received from {}.", this.remoteServerIdentification);
		t.setStatus(2);

		/*
		 * sync MDN was expected - the partner should have submitted a MDN (html) at
		 * least.
		 */
		if (p.getAckmode() == 1) {
			// Caught in receive and routed to handleError, which sets error 1 and status 0 and may
			// reopen the transaction for retry.
			throw new IOException("LOCAL: expected SYNC MDN - got HTTP OK");
		}
	}

	private void doExtendedReceivedMdnErrorHandling(Partner p, Transaction t) {
		/*
		 * if this is a direct AS2 transfer, any retry is suppressed.
		 */
		if (t.getDirectTransfer() != 0) {
			logger.warn("direct transfer - retries and forwarding suppressed");
			return;
		}

		if (t.getError() != 0) {
			/*
			 * if the transmission reported an error, we check if we shall retry.
			 */
			logger.debug("checking '{}' - default: retries are off", errHandlingReplyMdnRetry.getProperty());
			// A forced retry returns early, so no forward marking and no operator mail happen, and
			// the ackmode 2 block below is skipped too.
			if (errHandlingReplyMdnRetry.isTrue()) {
				logger.warn("retry forced by property setting '{} = 1'", errHandlingReplyMdnRetry.getProperty());
				t.setDone(0);
				return;
			}

			/*
			 * if forwarding is requested, we mark this transaction for retry.
			 */
			if (t.getForward() != null) {
				t.setDone(0);
				// Retries is set to -1 together with the reopen whenever a forward target is
				// configured.
				t.setRetries(-1);
			}

			/*
			 * send operator mail
			 */
			sendOperatorMail(p, t);
		}
		// Reached with or without an error. The waiting description replaces any error description
		// set earlier.
		if (p.getAckmode() == 2) {
			/*
			 * if we expect the asynchronous MDN to arrive later, leave the transaction open
			 * in 'asynchronous' mode.
			 */
			logger.debug("expecting ASYNC MDN - leaving transaction open");

			t.setDone(0);
			t.setInprocess(1);
			t.setDescr("LOCAL: waiting for asynchronous MDN");
		}

	}

	private void sendOperatorMail(Partner p, Transaction t) {
		logger.warn("                 - sending operator mail");
		OperatorMailCreator.createTransactionErrorOperatorMail(p, t);
		IncidentStatus is = PartnerStatusManager.recordTransactionError(t);
		// The partner incident mail goes out only when recording this error opens a new incident.
		if (is.isNewIncident()) {
			OperatorMailCreator.createPartnerIncidentOperatorMail(p, is.getPartnerStatus(), t);
		}
	}

	private void handleError(Exception e, Transaction t) {
		// SocketTimeoutException is tested first because it is itself an IOException and would
		// otherwise get the generic IO message.
		if (e instanceof SocketTimeoutException) {
			logger.warn("socket timeout while waiting for acknowledgement - treating as failed transfer", e);
		} else if (e instanceof IOException) {
			logger.warn("IO error while waiting for or processing acknowledgement - treating as failed transfer", e);
		} else {
			logger.error("acknowledgement receipt or processing failed", e);
		}

		/*
		 * in case of overflow, write a trace file for analysis.
		 */
		if (e instanceof IOHandler.ReadOverflowException) {
			IOHandler.ReadOverflowException roex = (IOHandler.ReadOverflowException) e;
			writeIOTrace(roex);
			logger.error("HTTP overflow error - please analyze IO trace");
		}

		/*
		 * prepare transaction database record to reflect the transmission error
		 */
		if (item instanceof SendMdnItem) {
			/*
			 * if this was a MDN send from an inbound transaction, prepare the status for
			 * the mailer thread.
			 */
			t.setInprocess(0);
			t.setMdnerror(1);
			t.setMdndone(1);
			t.setStatus(11);
		} else {
			t.setInprocess(0);
			t.setDone(1);
			t.setError(1);
			t.setStatus(0);
		}

		// Falls back to toString when the message is null, then makes the text single-line:
		// "a\tb\r\nc" becomes "a<tab>b<br>c".
		t.setDescr(Objects.toString(e.getMessage(), e.toString()).replace("\t", "<tab>").replace("\n", "<br>").replace("\r", ""));

		doExtendedReplyErrorHandling(t, e);
	}

	private void writeIOTrace(IOHandler.ReadOverflowException roex) {
		Partner p = part.getPartner();

		/*
		 * add buffer content to I/O record, so that all received information is in the
		 * trace file. After that, attach partner data for header fields, then write the
		 * data.
		 */
		ioTrace.prepareTrace(roex.getBuffer1(), roex.getBuffer2());
		ioTrace.setErrorState(true);
		ioTrace.attachPartner(p);
		ioTrace.writeTraceToFile();
	}

	private void doExtendedReplyErrorHandling(Transaction t, Exception e) {
		/*
		 * if this is a direct AS2 transfer, any retry is suppressed.
		 */
		if (t.getDirectTransfer() != 0) {
			logger.warn("direct transfer - retries and forwarding suppressed");
			return;
		}

		/*
		 * if there was an IOException (timeout, basically), check whether the
		 * transaction is to be retried.
		 */
		if (e instanceof IOException) {
			handleIOException(t);
		}
	}

	private void handleIOException(Transaction t) {
		logger.debug("checking '{}' - default: retries are off", errHandlingReplyHttpRetry.getProperty());
		if (errHandlingReplyHttpRetry.isTrue()) {
			logger.warn("retry forced by property setting '{} = 1'", errHandlingReplyHttpRetry.getProperty());
			reopenTransaction(t);
			return;
		}

		/*
		 * determine if we are to forward this message
		 */
		if (t.getForward() != null) {
			reopenTransaction(t);
			t.setRetries(-1);
		}
	}

	private static void reopenTransaction(Transaction t) {
		// Status 11 is written by handleError for failed MDN sends, so for those the MDN is resent
		// rather than the data transaction.
		if (t.getStatus() == 11) {
			t.setMdndone(0);
		} else {
			t.setDone(0);
		}
	}

}
