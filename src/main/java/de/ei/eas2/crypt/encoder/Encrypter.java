/*
 * Encrypts a body part for a partner. It takes the first of the partner's public certificate
 * aliases and reads that certificate from its stored keystore. It then builds an S/MIME enveloped
 * part with key transport to that certificate and the content cipher the profile names. The result
 * is fixed through SmimeLayer.setResult. Without a configured certificate, nothing is generated
 * and a MessagingException is thrown.
 */
package de.ei.eas2.crypt.encoder;

import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Partner;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

/**
 * Encrypts a body part (application/pkcs7-mime, enveloped-data) for the partner's certificate with
 * the partner's cipher, named as in CMSAlgorithm (AES128_CBC, AES256_CBC, DES_EDE3_CBC, ...;
 * default AES128_CBC).
 */
public class Encrypter extends SmimeLayer {

    private final Partner partner;

    public Encrypter(Partner partner) {
        this.partner = partner;
    }

    public void process(MimeBodyPart content) throws KeystoreTemplate.KeyStoreOperationException, MessagingException,
            IOException, CMSException, CertificateEncodingException, SMIMEException {
        // hisCert comes before hisCert2, so hisCert is used when both are set.
        String alias = CertService.getEncryptionCertificateAlias(partner);
        if (alias == null) {
            throw new MessagingException("cannot encrypt - no partner certificate configured");
        }
        SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        // The partner's certificate is the only recipient added.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(readCertificate(alias).getCertificate()).setProvider("BC"));
        gen.setContentTransferEncoding("binary");
        setResult(gen.generate(content, new JceCMSContentEncryptorBuilder(cipher()).setProvider("BC").build()));
    }

    /**
     * Resolves the profile's cipher name to a public static CMSAlgorithm field by reflection,
     * trimmed and upper-cased, so " aes256_cbc" becomes field AES256_CBC. A null or blank name
     * gives AES128_CBC. A name with no such field, or a field that is not an OID, gives
     * MessagingException.
     */
    private ASN1ObjectIdentifier cipher() throws MessagingException {
        String name = partner.getCipher();
        if (name == null || name.trim().isEmpty()) {
            return CMSAlgorithm.AES128_CBC;
        }
        try {
            // get(null) is how a static field is read by reflection.
            return (ASN1ObjectIdentifier) CMSAlgorithm.class.getField(name.trim().toUpperCase()).get(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MessagingException("unknown cipher " + name);
        }
    }
}
