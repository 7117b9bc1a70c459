package de.ei.eas2.crypt.bco;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * An SMIMESigned that takes the signed content as binary, that is without
 * canonicalising its line ends (for partners that sign the raw bytes).
 */
public class SMIMESignedOverride extends SMIMESigned {

    public SMIMESignedOverride(MimeMultipart message) throws MessagingException, CMSException {
        super(message, "binary");
    }
}
