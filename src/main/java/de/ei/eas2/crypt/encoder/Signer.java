/*
 * Signs a body part as multipart/signed. It uses only the first of our private key aliases for the
 * partner, which is the profile's key or else DFLT1. The chain, or else the single certificate, is
 * embedded so the receiver can verify. The result bytes are a Content-Type line, a blank line,
 * then the multipart body, which setResult parses into a complete part.
 */
package de.ei.eas2.crypt.encoder;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Signs a body part (multipart/signed) with our private key for the partner and the partner's
 * signature algorithm (default SHA256withRSA).
 */
public class Signer extends SmimeLayer {

    /**
     * Indexed by the value that DeEnveloper.getMicAlgFromString returns, so the order must follow
     * that method's numbering.
     */
    private static final String[] DIGESTS = {"SHA1", "MD5", "SHA224", "SHA256", "SHA384", "SHA512"};

    private final Partner partner;

    public Signer(Partner partner) {
        this.partner = partner;
    }

    public void process(MimeBodyPart content) throws KeystoreTemplate.KeyStoreOperationException, MessagingException,
            IOException, OperatorCreationException, CertificateEncodingException, SMIMEException {
        List<String> aliases = CertService.getDecryptionCertificateAliases(partner);
        if (aliases.isEmpty()) {
            throw new MessagingException("cannot sign - no private key configured");
        }
        // Only the first alias is read, even when more are configured.
        X509CertPlus cp = readCertificate(aliases.get(0));
        // A certificate-only entry under the chosen alias cannot sign.
        if (cp.getPrivateKey() == null) {
            throw new MessagingException("cannot sign - alias " + cp.getAlias() + " holds no private key");
        }
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
                .build(signatureAlgorithm(cp), cp.getPrivateKey(), cp.getCertificate()));
        // The whole chain is embedded when the entry is a key entry; otherwise only the signing
        // certificate is.
        gen.addCertificates(new JcaCertStore(cp.getChain() != null ? Arrays.asList(cp.getChain()) : List.of(cp.getCertificate())));
        MimeMultipart signed = gen.generate(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // generate returns a multipart without headers, so the Content-Type line, with its
        // boundary parameter, is written first to make the bytes a whole body part.
        out.write(("Content-Type: " + signed.getContentType() + "\r\n\r\n").getBytes("US-ASCII"));
        signed.writeTo(out);
        setResult(out.toByteArray());
    }

    /**
     * the partner's algorithm: a JCA name ("SHA256withRSA") as it is, a digest name ("sha-256")
     * with our key's algorithm
     */
    private String signatureAlgorithm(X509CertPlus cp) {
        // A null partner or blank setting falls back to sha-256.
        String algo = partner == null ? null : partner.getSignAlgo();
        if (algo == null || algo.trim().isEmpty()) {
            algo = "sha-256";
        }
        // A name containing "with", such as "SHA384withECDSA", is taken as a JCA signature name
        // and passed on trimmed.
        if (algo.toLowerCase().contains("with")) {
            return algo.trim();
        }
        String keyAlgo = cp.getPrivateKey().getAlgorithm();
        // The digest from the table is joined with our key's algorithm; for example, sha-256 with
        // an RSA key gives SHA256withRSA. JCA EC keys report "EC", which is mapped to ECDSA, so
        // the same digest with an EC key gives SHA256withECDSA.
        return DIGESTS[DeEnveloper.getMicAlgFromString(algo.trim())] + "with" + ("EC".equals(keyAlgo) ? "ECDSA" : keyAlgo);
    }
}
