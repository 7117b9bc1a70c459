/*
 * Turns a MIME message into a list of decoded byte arrays, each with its content type. A multipart
 * message yields one entry per body part, in order; any other message yields a single entry for
 * its own body. A read or parse failure is logged, and the entries collected so far are returned,
 * so the list may be empty or shorter than the part count.
 */
package de.ei.eas2.as2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeHelper {
    private static final Logger logger = LoggerFactory.getLogger(MimeHelper.class);

    /**
     * Only static use is intended, so instances cannot be created.
     */
    private MimeHelper() {
    }

    /**
     * splits a message into its body parts as decoded bytes: each part of a multipart message,
     * else the message body itself; empty when the message cannot be read
     */
    public static ArrayList<BinaryMailBodyPart> convMime2BinParts(MimeMessage msg) {
        ArrayList<BinaryMailBodyPart> parts = new ArrayList<>();
        try {
            if (msg.isMimeType("multipart/*")) {
                // The multipart is parsed again from the message's data source, which yields its
                // body parts.
                MimeMultipart mm = new MimeMultipart(msg.getDataHandler().getDataSource());
                for (int i = 0; i < mm.getCount(); i++) {
                    parts.add(new BinaryMailBodyPart(mm.getBodyPart(i)));
                }
            } else {
                parts.add(new BinaryMailBodyPart(msg));
            }
        } catch (MessagingException | IOException e) {
            logger.warn("cannot split message into body parts: {}", e.getMessage());
        }
        return parts;
    }

    public static class BinaryMailBodyPart {
        private final byte[] content;
        private final String type;

        BinaryMailBodyPart(Part part) throws MessagingException, IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Part.getInputStream returns the content with its transfer encoding (e.g. base64)
            // already decoded, so content holds the payload bytes.
            try (InputStream in = part.getInputStream()) {
                in.transferTo(out);
            }
            content = out.toByteArray();
            // The Content-Type header as given, parameters included, e.g. "text/plain;
            // charset=us-ascii".
            type = part.getContentType();
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
