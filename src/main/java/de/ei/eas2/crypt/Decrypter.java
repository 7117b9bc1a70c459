/*
 * Decrypts an S/MIME enveloped message. It asks CertService for our private key aliases for the
 * partner: the profile's key, or else the default keys. It loads each alias's keystore from the
 * database and uses the first alias whose certificate is a recipient of the envelope and which
 * holds a private key. The decrypted bytes are parsed back into a MimeMessage. A
 * MessagingException ends the call when no alias is configured or none matches.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts S/MIME enveloped data with our private key(s) for the partner.
 */
public class Decrypter {
    private static final Logger logger = LoggerFactory.getLogger(Decrypter.class);
    /**
     * The same template parses each alias's keystore and extracts its entry.
     */
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    /**
     * tries each decryption alias of the partner until one is a recipient of the message
     *
     * @return the decrypted content
     */
    public MimeMessage decrypt(MimeMessage msg, Partner partner)
            throws MessagingException, CMSException, KeystoreTemplate.KeyStoreOperationException {
        List<String> aliases = CertService.getDecryptionCertificateAliases(partner);
        if (aliases.isEmpty()) {
            throw new MessagingException("decryption failed - no private key configured");
        }
        SMIMEEnveloped enveloped = new SMIMEEnveloped(msg);
        // Aliases are tried in CertService's order, so DFLT1 is used before DFLT2 when the message
        // is encrypted for both.
        for (String alias : aliases) {
            X509CertPlus cp = keystoreOperations.readCertificate(keyStoreForAlias(alias), alias);
            // A null lookup means the envelope holds no recipient entry for this certificate.
            RecipientInformation recipient = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(cp.getCertificate()));
            // A certificate-only entry cannot decrypt, even when its certificate matches.
            if (recipient == null || cp.getPrivateKey() == null) {
                logger.debug("key '{}' is no recipient of the message", alias);
                continue;
            }
            logger.info("decrypting - using key '{}'", alias);
            // setProvider("BC") needs the BouncyCastle provider to be registered under that name.
            byte[] content = recipient.getContent(new JceKeyTransEnvelopedRecipient(cp.getPrivateKey()).setProvider("BC"));
            return new MimeMessage(null, new ByteArrayInputStream(content));
        }
        // Reached only when no alias matched; the message lists every alias that was tried.
        throw new MessagingException("decryption failed - message is not encrypted for key(s) " + aliases);
    }

    /**
     * readKeystore throws IllegalArgumentException when the database holds no keystore for the
     * alias, and it leaves decrypt unchecked.
     */
    protected KeyStore keyStoreForAlias(final String alias) {
        return keystoreOperations.readKeystore(new Database().getAs2KeyStore4Alias(alias));
    }
}
