/*
 * Builds the raw HTTP responses the AS2 server writes back: plain-text 200 and 503 answers through
 * static methods, and MDNs through an instance holding the server id, the partner and the original
 * Message-ID. setPartner must be called before createMDN or getHttpHeaderForSignedMDN, because
 * both read the partner's ids directly. For an unsigned MDN, createMDN returns the whole response.
 * For a signed one, it returns only the MIME entity; the caller signs that, then asks
 * getHttpHeaderForSignedMDN for the HTTP header, which takes its boundary and Content-Length from
 * the signed bytes.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * Writes the HTTP responses of the AS2 server: ACK, 503 and the synchronous MDN (multipart/report,
 * with disposition and text from MDNHelper).
 */
public class Enveloper {

    /**
     * Ends every HTTP and MIME header line; two in a row end a header block, as AS2 receivers
     * expect.
     */
    private static final String CRLF = "\r\n";
    /**
     * signatureMicalg indexes this array with the value DeEnveloper.getMicAlgFromString returns,
     * so the order here must match that method's indexes.
     */
    private static final String[] MICALG_NAMES = {"sha-1", "md5", "sha-224", "sha-256", "sha-384", "sha-512"};

    /**
     * Used only as the host suffix of the MDN Message-ID; when empty, "0" is written instead.
     */
    private final Optional<Long> serverId;
    private Partner partner;
    private String origMsgid;

    public Enveloper(Optional<Long> serverId) {
        this.serverId = serverId;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public void setOrigMsgid(String origMsgid) {
        this.origMsgid = origMsgid;
    }

    public static byte[] httpAck() {
        return httpResponse("200 OK", "");
    }

    /**
     * @param body the text of the response, e.g. the result of a fetch request
     */
    public static byte[] httpAck(String body) {
        return httpResponse("200 OK", body);
    }

    public static byte[] httpNoService(String body) {
        return httpResponse("503 Service Unavailable", body);
    }

    private static byte[] httpResponse(String status, String body) {
        // A null body is sent as empty. Content-Length counts UTF-8 bytes, not characters: the
        // body "ü" gives Content-Length 2.
        byte[] bb = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + CRLF
                + "Server: e-AS2" + CRLF
                + "Content-Type: text/plain; charset=utf-8" + CRLF
                + "Content-Length: " + bb.length + CRLF
                + "Connection: close" + CRLF + CRLF;
        // The header is pure ASCII, while the body keeps its UTF-8 bytes, matching the charset
        // declared above.
        return concat(head.getBytes(StandardCharsets.US_ASCII), bb);
    }

    /**
     * Builds the MDN for the message of setOrigMsgid from the partner of setPartner.
     *
     * @param signed false: the whole HTTP response; true: the MIME entity (headers and body) to be
     * signed, whose HTTP header getHttpHeaderForSignedMDN makes afterwards
     */
    public byte[] createMDN(ErrorState err, String mic, String micalg, boolean signed) {
        // MDNHelper turns the error flags into the disposition type and the human-readable text
        // used below.
        MDNHelper helper = new MDNHelper(err, partner);
        // A random UUID without dashes makes the boundary very unlikely to occur inside the report
        // text.
        String boundary = "----=_eAS2_MDN_" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder notification = new StringBuilder();
        notification.append("Reporting-UA: e-AS2 Server").append(CRLF);
        // The partner's own id (getMyid) is reported as both original and final recipient.
        notification.append("Original-Recipient: rfc822; ").append(partner.getMyid()).append(CRLF);
        notification.append("Final-Recipient: rfc822; ").append(partner.getMyid()).append(CRLF);
        if (origMsgid != null) {
            notification.append("Original-Message-ID: ").append(origMsgid).append(CRLF);
        }
        // The MIC line is written only when a non-empty MIC and an algorithm name are both given;
        // otherwise the report carries no Received-Content-MIC.
        if (mic != null && !mic.isEmpty() && micalg != null) {
            notification.append("Received-Content-MIC: ").append(mic).append(", ").append(micalg).append(CRLF);
        }
        notification.append("Disposition: automatic-action/MDN-sent-automatically; ").append(helper.getDisptype()).append(CRLF);
        // Two parts: the readable text, then the machine-readable disposition-notification. The
        // closing boundary with trailing "--" ends the multipart.
        String body = "--" + boundary + CRLF
                + "Content-Type: text/plain; charset=us-ascii" + CRLF
                + "Content-Transfer-Encoding: 7bit" + CRLF + CRLF
                + helper.getMessage() + CRLF
                + "--" + boundary + CRLF
                + "Content-Type: message/disposition-notification" + CRLF
                + "Content-Transfer-Encoding: 7bit" + CRLF + CRLF
                + notification + CRLF
                + "--" + boundary + "--" + CRLF;
        // US_ASCII turns every non-ASCII character into '?', so the byte length matches the 7bit
        // parts declared above.
        byte[] bb = body.getBytes(StandardCharsets.US_ASCII);
        String contentType = "multipart/report; report-type=disposition-notification; boundary=\"" + boundary + "\"";
        // A signed MDN gets only a Content-Type header here, because the HTTP header's
        // Content-Length depends on the body produced later by signing.
        if (signed) {
            return concat(("Content-Type: " + contentType + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII), bb);
        }
        // Content-Length is the length of the multipart body only, without the HTTP header.
        return concat(mdnHttpHeader(contentType, bb.length).getBytes(StandardCharsets.US_ASCII), bb);
    }

    /**
     * @param signedBody the body of the multipart/signed MDN as it goes on the wire (starting with
     * its first boundary line)
     */
    public byte[] getHttpHeaderForSignedMDN(byte[] signedBody) {
        // ISO_8859_1 maps each byte to exactly one character, so any binary content decodes
        // without error while the lines are scanned.
        String text = new String(signedBody, StandardCharsets.ISO_8859_1);
        String boundary = null;
        // The first line starting with "--" is taken as the boundary line. For example,
        // "------=_Part_1" yields the boundary "----=_Part_1".
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("--")) {
                boundary = line.substring(2).trim();
                break;
            }
        }
        // A body with no boundary line cannot be given a multipart/signed header, so it is
        // rejected.
        if (boundary == null) {
            throw new IllegalArgumentException("signed MDN without boundary");
        }
        String contentType = "multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
                + signatureMicalg() + "; boundary=\"" + boundary + "\"";
        return mdnHttpHeader(contentType, signedBody.length).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * the digest the Signer uses: the partner's signature algorithm, default sha-256
     */
    private String signatureMicalg() {
        // With no partner, or a blank sign algorithm, sha-256 is used.
        String algo = partner == null ? null : partner.getSignAlgo();
        if (algo == null || algo.isBlank()) {
            return "sha-256";
        }
        algo = algo.toLowerCase();
        // A JCA-style name keeps only its digest part: "SHA256withRSA" becomes "sha256" before it
        // is looked up.
        if (algo.contains("with")) {
            algo = algo.substring(0, algo.indexOf("with"));
        }
        return MICALG_NAMES[DeEnveloper.getMicAlgFromString(algo.trim())];
    }

    private String mdnHttpHeader(String contentType, int length) {
        return "HTTP/1.1 200 OK" + CRLF
                + "Server: e-AS2" + CRLF
                + "AS2-Version: 1.2" + CRLF
                + "AS2-From: " + quoteAs2Id(partner.getMyid()) + CRLF
                + "AS2-To: " + quoteAs2Id(partner.getHisid()) + CRLF
                + "Message-ID: <" + UUID.randomUUID() + "@eAS2-" + serverId.map(String::valueOf).orElse("0") + ">" + CRLF
                + "Mime-Version: 1.0" + CRLF
                + "Content-Type: " + contentType + CRLF
                + "Content-Length: " + length + CRLF
                + "Connection: close" + CRLF + CRLF;
    }

    /**
     * AS2 ids with blanks are sent in double quotes (RFC 4130)
     */
    private static String quoteAs2Id(String id) {
        // Only ids containing a blank are quoted ("MY ID" becomes "\"MY ID\""); null is returned
        // as null.
        return id != null && id.contains(" ") ? "\"" + id + "\"" : id;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Sized to the combined length so the buffer never has to grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }
}
