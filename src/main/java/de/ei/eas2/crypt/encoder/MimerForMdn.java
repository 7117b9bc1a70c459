package de.ei.eas2.crypt.encoder;

import java.io.ByteArrayInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Turns an MDN (its MIME headers and body, as Enveloper.createMDN makes it for signing) into a
 * body part.
 */
public class MimerForMdn {

    private MimeBodyPart part;

    public void process(byte[] mdn) throws MessagingException {
        part = new MimeBodyPart(new ByteArrayInputStream(mdn));
    }

    public MimeBodyPart getMimeBodyPart() {
        return part;
    }
}
