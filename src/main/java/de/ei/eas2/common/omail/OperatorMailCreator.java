/*
 * Builds operator notices for failed transactions, MDN problems, partner incidents and recoveries,
 * and a reached receive-thread limit, and sends each as a plain UTF-8 text mail. Each public
 * method composes a subject and a body, mostly from the shared describe block, and hands them to
 * send, which reads the SMTP settings anew for every mail. Send failures are only logged, never
 * thrown to the caller.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.stats.PartnerStatus;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mails the operator (operator.mail.address, from operator.mail.from, over smtp.host:smtp.port).
 * Without an operator address the mail is only logged.
 */
public class OperatorMailCreator {

    private static final Logger logger = LoggerFactory.getLogger(OperatorMailCreator.class);
    /**
     * Used for both the connection timeout and the read timeout, in milliseconds, so a stalled
     * SMTP server holds the caller about 20 seconds per phase at most.
     */
    private static final String SMTP_TIMEOUT_MS = "20000";

    private OperatorMailCreator() {
    }

    public static void createTransactionErrorOperatorMail(Partner p, Transaction t) {
        send("e-AS2: erroneous transaction " + t.getDocid() + " (partner " + pid(p, t) + ")",
                "A transaction ended with an error.\r\n\r\n" + describe(p, t));
    }

    public static void createMdnErrorOperatorMail(Partner p, Transaction t) {
        send("e-AS2: MDN problem for transaction " + t.getDocid() + " (partner " + pid(p, t) + ")",
                "An MDN of this transaction needs attention (see description).\r\n\r\n" + describe(p, t));
    }

    /**
     * @param protocol the receiving protocol whose thread limit is reached, e.g. "AS2"
     */
    public static void createReceiveTransferThreadLimitOperatorMail(String protocol) {
        send("e-AS2: limit of parallel " + protocol + " receive threads reached",
                "The limit of parallel " + protocol + " receive threads (" + PropertyReader.getLimitIncomingAs2()
                        + ") is reached. Further connections are answered with 503 until receive threads end.\r\n");
    }

    /**
     * The status is printed through its toString, between the intro text and the transaction
     * details.
     */
    public static void createPartnerIncidentOperatorMail(Partner p, PartnerStatus status, Transaction t) {
        send("e-AS2: incident for partner " + pid(p, t),
                "Transfers with the partner fail; the incident stays open until the next error-free transfer.\r\n\r\n"
                        + status + "\r\n\r\n" + describe(p, t));
    }

    public static void createPartnerRecoveredOperatorMail(Partner p, PartnerStatus status, Transaction t) {
        send("e-AS2: partner " + pid(p, t) + " recovered",
                "A transfer with the partner ended without error; the incident is closed.\r\n\r\n"
                        + status + "\r\n\r\n" + describe(p, t));
    }

    private static String pid(Partner p, Transaction t) {
        // The partner's pid wins; with no partner the transaction's pid is used, and if that is
        // null too the result is the text unknown.
        String pid = p != null ? p.getPid() : t.getPid();
        return pid != null ? pid : "unknown";
    }

    /**
     * Fixed-width labels with CRLF line ends; direction reads sent only for dir S, any other value
     * including null reads received, and null fields print as null.
     */
    private static String describe(Partner p, Transaction t) {
        return "partner:     " + pid(p, t) + "\r\n"
                + "AS2 ids:     " + t.getMyid() + " / " + t.getHisid() + "\r\n"
                + "direction:   " + ("S".equals(t.getDir()) ? "sent" : "received") + "\r\n"
                + "doc id:      " + t.getDocid() + "\r\n"
                + "Message-ID:  " + t.getMsgid() + "\r\n"
                + "file:        " + t.getName() + "\r\n"
                + "status:      " + t.getStatus() + "\r\n"
                + "description: " + t.getDescr() + "\r\n";
    }

    private static void send(String subject, String text) {
        String to = PropertyReader.getOperatorMailAddress();
        // Without an address nothing is sent; the subject and text go to the log at warn level
        // instead.
        if (to == null) {
            logger.warn("operator mail (no operator address set): {}\n{}", subject, text);
            return;
        }
        // A new session for each mail picks up the current SMTP host and port every time.
        Properties props = new Properties();
        props.put("mail.smtp.host", PropertyReader.getSmtpHost());
        props.put("mail.smtp.port", String.valueOf(PropertyReader.getSmtpPort()));
        props.put("mail.smtp.connectiontimeout", SMTP_TIMEOUT_MS);
        props.put("mail.smtp.timeout", SMTP_TIMEOUT_MS);
        try {
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(PropertyReader.getOperatorMailFrom()));
            // InternetAddress.parse accepts a comma-separated list, so several operators can be
            // set in one property.
            mail.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
            mail.setSubject(subject, "UTF-8");
            mail.setText(text, "UTF-8");
            Transport.send(mail);
            logger.info("operator mail sent to {}: {}", to, subject);
        } catch (MessagingException e) {
            logger.error("cannot send operator mail '{}' to {}: {}", subject, to, e.getMessage());
        }
    }
}
