package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.encoder.Compressor;
import de.ei.eas2.crypt.encoder.Encrypter;
import de.ei.eas2.crypt.encoder.Mic;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.crypt.encoder.SmimeLayer;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.AS2SendPartner;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one item over HTTP: builds the AS2 message (or the asynchronous MDN), posts it to the
 * transaction's server, port and URI, lets AS2AckReceiver process the answer, stores the
 * transaction and then deletes the file, moves it to the err folder or leaves it for the
 * asynchronous MDN.
 */
public class AS2Transfer {

	private static final Logger logger = LoggerFactory.getLogger(AS2Transfer.class);
	private static final String CRLF = "\r\n";

	private final Database db;
	private final SendItem item;

	public AS2Transfer(Database db, SendItem item) {
		this.db = db;
		this.item = item;
	}

	/**
	 * @param pickedUp the file was just picked up from the out folder: a partner with retry
	 *                 pattern "-" keeps it frozen until its next fetch request
	 */
	public void send(boolean pickedUp) {
		Transaction t = item.getTransaction();
		Logging.setTransactionParameter(t);
		// an asynchronous MDN for this transaction waits until the transfer is stored
		TransactionLock lock = new TransactionLock(t, true);
		try {
			SendPartner part;
			try {
				part = new AS2SendPartner(db, item);
			} catch (SendPartner.UnknownPartnerException e) {
				fail(null, t, e, false);
				return;
			}
			if (pickedUp && "-".equals(t.getRetryPattern())) {
				logger.info("partner '{}' is sent to on its fetch request only - transaction frozen", t.getPid());
				t.setStatus(Transaction.STATUS_FROZEN);
				t.setInprocess(0);
				t.setDescr("LOCAL: frozen until the partner's next fetch request");
				item.addWaitingFile();
				db.updateTransaction(t);
				return;
			}
			transfer(part, t);
		} finally {
			lock.release();
			Logging.resetTransactionParameter();
		}
	}

	private void transfer(SendPartner part, Transaction t) {
		Partner p = part.getPartner();
		boolean mdn = item instanceof SendMdnItem;
		// a transaction sent again after a failure has its file in the err folder
		boolean fileInErr = !mdn && t.getError() != 0;
		byte[] request;
		IOHandler h;
		try {
			request = mdn ? mdnRequest(p, t) : messageRequest(p, t);
			t.setInprocess(1);
			if (mdn) {
				t.setStatus(12);
			} else {
				t.setError(0);
				t.setDone(0);
				t.setDescr("");
			}
			db.updateTransaction(t);
			logger.info("sending {} to {}:{}{}", mdn ? "MDN" : "'" + t.getAs2Name() + "'", t.getServer(), t.getPortno(), t.getUri());
			h = new IOHandler(new Socket(t.getServer(), t.getPortno()));
		} catch (Exception e) {
			fail(p, t, e, fileInErr);
			return;
		}
		try {
			h.writeFile(request);
		} catch (IOException e) {
			// the partner may have answered before it stopped reading: AS2AckReceiver reads that
			logger.warn("partner stopped reading the request: {}", e.getMessage());
		}
		boolean failed = false;
		try {
			new AS2AckReceiver(h, part, item).receive();
		} catch (Exception e) {
			// AS2AckReceiver has made the transaction erroneous and reopened it where the retry settings say so
			failed = true;
		}
		finish(p, t, failed, fileInErr);
	}

	/**
	 * the file as AS2 message: compressed, signed and encrypted as the partner profile says; the
	 * MIC is taken as the receiver takes it and stored on the transaction
	 */
	private byte[] messageRequest(Partner p, Transaction t) throws Exception {
		byte[] data = Files.readAllBytes(item.getFile());
		Mimer mimer = new Mimer();
		mimer.setFileInfo(new FileTypeCombo(t.getAs2Name(), t.getContType()));
		mimer.process(data);
		MimeBodyPart content = mimer.getMimeBodyPartForDirectUsage();
		MimeBodyPart entity = content;
		String micalg = micAlgorithm(p);
		String mic = null;
		if (p.getCompress() != 0) {
			entity = wrap(new Compressor(), entity);
		}
		if (p.getSign() != 0) {
			mic = Mic.calculate(entity, micalg);
			entity = wrap(new Signer(p), entity);
		}
		if (p.getEncrypt() != 0) {
			entity = wrap(new Encrypter(p), entity);
		}
		if (mic == null) {
			// unsigned: over the innermost entity when there is an S/MIME layer, else over the data
			mic = entity != content ? Mic.calculate(content, micalg) : Mic.calculate(data, micalg);
		}
		t.setMic(mic);
		t.setMicalg(micalg);

		StringBuilder headers = new StringBuilder();
		if (p.getAckmode() == 1 || p.getAckmode() == 2) {
			LicenseManager lm = eas2s.getLicenseManager();
			String ownUrl = "http://" + lm.getMyIPAddress() + ":" + lm.getMyPortNoHttp() + PropertyReader.getConnHttpUri();
			header(headers, "Disposition-Notification-To", ownUrl);
			header(headers, "Disposition-Notification-Options",
					"signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, " + micalg.toLowerCase());
			if (p.getAckmode() == 2) {
				header(headers, "Receipt-Delivery-Option", ownUrl);
			}
		}
		return request(t, "<" + t.getMsgid() + ">", t.getSubject(), headers, entity);
	}

	/**
	 * the MDN file, signed when the partner asked for a signed receipt
	 */
	private byte[] mdnRequest(Partner p, Transaction t) throws Exception {
		MimerForMdn mimer = new MimerForMdn();
		mimer.process(Files.readAllBytes(item.getFile()));
		MimeBodyPart entity = mimer.getMimeBodyPart();
		if (t.getSignmdn() != 0) {
			entity = wrap(new Signer(p), entity);
		}
		return request(t, SendItem.generateMessageId(Optional.ofNullable(t.getServerId())), "Message Disposition Notification",
				new StringBuilder(), entity);
	}

	private static MimeBodyPart wrap(SmimeLayer layer, MimeBodyPart content) throws Exception {
		layer.process(content);
		return layer.getMimeBodyPart();
	}

	/**
	 * the MIC algorithm of the partner's signature algorithm ("sha-256" or "SHA256withRSA"; default
	 * sha-256), named as DeEnveloper names it
	 */
	private static String micAlgorithm(Partner p) {
		String algo = StringUtils.isBlank(p.getSignAlgo()) ? "sha-256" : p.getSignAlgo();
		DeEnveloper.MICSpec spec = new DeEnveloper.MICSpec();
		spec.setAlg(DeEnveloper.getMicAlgFromString(algo.toLowerCase().split("with")[0]));
		return DeEnveloper.getMicAlgFromSpec(spec);
	}

	/**
	 * the HTTP POST: AS2 headers, the given headers, the entity's MIME headers, and its body
	 */
	private static byte[] request(Transaction t, String messageId, String subject, StringBuilder headers, MimeBodyPart entity)
			throws MessagingException, IOException {
		byte[] body;
		try (InputStream in = entity.getRawInputStream()) {
			body = in.readAllBytes();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("POST ").append(t.getUri()).append(" HTTP/1.1").append(CRLF);
		header(sb, "Host", t.getServer() + ":" + t.getPortno());
		header(sb, "User-Agent", "eas2");
		header(sb, "Connection", "close");
		header(sb, "Mime-Version", "1.0");
		header(sb, "AS2-Version", "1.1");
		header(sb, "AS2-From", quoted(t.getMyid()));
		header(sb, "AS2-To", quoted(t.getHisid()));
		header(sb, "Message-ID", messageId);
		header(sb, "Subject", MimeUtility.encodeText(StringUtils.defaultString(subject)));
		if (!StringUtils.isEmpty(t.getHttpuser())) {
			String credentials = t.getHttpuser() + ":" + StringUtils.defaultString(t.getHttppasswd());
			header(sb, "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		sb.append(headers);
		for (Enumeration<String> lines = entity.getAllHeaderLines(); lines.hasMoreElements(); ) {
			sb.append(MimeUtility.unfold(lines.nextElement())).append(CRLF);
		}
		header(sb, "Content-Length", String.valueOf(body.length));
		sb.append(CRLF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		return out.toByteArray();
	}

	private static void header(StringBuilder sb, String name, String value) {
		sb.append(name).append(": ").append(value).append(CRLF);
	}

	/**
	 * AS2 names with blanks are quoted (RFC 4130)
	 */
	private static String quoted(String as2Name) {
		return as2Name != null && as2Name.contains(" ") ? "\"" + as2Name + "\"" : as2Name;
	}

	/**
	 * the transaction failed before any answer: set as AS2AckReceiver does when the answer cannot
	 * be read
	 */
	private void fail(Partner p, Transaction t, Exception e, boolean fileInErr) {
		logger.error("transfer failed: {}", e.toString());
		boolean mdn = item instanceof SendMdnItem;
		t.setInprocess(0);
		t.setDescr("LOCAL: " + e.getMessage());
		if (mdn) {
			t.setMdnerror(1);
			t.setMdndone(1);
			t.setStatus(11);
		} else {
			t.setDone(1);
			t.setError(1);
			t.setStatus(0);
		}
		boolean retry = PropertyReader.isErrHandlingReplyHttpRetry().isTrue();
		if (e instanceof IOException && t.getDirectTransfer() == 0 && (retry || t.getForward() != null)) {
			if (mdn) {
				t.setMdndone(0);
			} else {
				t.setDone(0);
			}
			if (!retry) {
				t.setRetries(-1);
			}
		}
		finish(p, t, true, fileInErr);
	}

	/**
	 * stores the transaction once its file is where its state says
	 */
	private void finish(Partner p, Transaction t, boolean failed, boolean fileInErr) {
		if (item instanceof SendMdnItem) {
			db.updateTransaction(t);
			finishMdn(p, t);
			return;
		}
		RetryCandidate rc = new RetryCandidate(db, t);
		if (t.getError() != 0) {
			if (!fileInErr) {
				rc.moveToErrorsDir();
			}
			if (failed) {
				OperatorMailCreator.createTransactionErrorOperatorMail(p, t);
			}
		} else if (t.getDone() != 0) {
			if (fileInErr) {
				rc.deleteErrFile();
			} else {
				rc.deleteFile();
			}
			rc.createDeliveryReport();
		} else {
			// the file stays in the out folder until the asynchronous MDN arrives
			item.addWaitingFile();
		}
		db.updateTransaction(t);
		TTHandler.queueEvent(TTEventFactory.createMsgSndEvent(item));
	}

	private void finishMdn(Partner p, Transaction t) {
		if (t.getStatus() == 3) {
			try {
				Files.deleteIfExists(item.getFile());
			} catch (IOException e) {
				logger.warn("cannot delete sent MDN {}: {}", item.getFile(), e.getMessage());
			}
		} else {
			OperatorMailCreator.createMdnErrorOperatorMail(p, t);
		}
	}
}
