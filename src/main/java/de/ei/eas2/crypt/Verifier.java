/*
 * Checks the S/MIME signature of a multipart/signed message against the partner's configured
 * certificates and returns the signed content. It also computes the MIC digest of the message.
 * verify tries each certificate alias in turn, loading that certificate from the database and
 * keeping its serial number in a field. That serial is compared with the first signer's serial
 * before the signature itself is checked. The serial and the last alias tried stay readable
 * afterwards through getters.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.crypt.bco.SMIMESignedOverride;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.mime.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Verifier {
    private static final Logger logger = LoggerFactory.getLogger(Verifier.class);
    private final Partner partner;
    private final MimeMessage msg;
    private final boolean hasBeenEnveloped;
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
    /**
     * Set by getX509Certificate and read by trySingleVerification, so the certificate must be
     * loaded before each check; null until then.
     */
    private BigInteger serialNumber = null;
    /**
     * Holds the alias being tried, so after a failure it names the last one.
     */
    private String keyAlias = null;

    public Verifier(Partner partner, MimeMessage msg, boolean hasBeenEnveloped) {
        this.partner = partner;
        this.msg = msg;
        this.hasBeenEnveloped = hasBeenEnveloped;
    }

    public MimeMessage verify() throws MessagingException, SignatureVerificationException, IOException, KeyStoreException, CMSException {

        // Checks run in order: MIME type, partner, configured aliases; only the last leads to
        // verification.
        if (!msg.isMimeType("multipart/signed")) {
            throw new SignatureVerificationException("wrong mime type");
        }

        if (partner == null) {
            logger.warn("no partner info - no verification");
            throw new SignatureVerificationException("signature verify failed - no partner info");
        }

        List<String> publicPartnerCertAliases = CertService.getVerifySignatureCertificateAliases(partner);
        if (publicPartnerCertAliases.isEmpty()) {
            // Without configured certificates the signature only matters if the partner demands
            // signing; otherwise the content is returned unverified.
            if (partner.isSign()) {
                logger.warn("partner requires signature verification, no partner certificate configured");
                throw new SignatureVerificationException("signature verify failed - no partner certificate configured");
            }
            logger.info("Incoming message is signed, but partner does not require signature verification - ignoring signature");
            return getSignedMessage();
        }

        return verifyWithPublicPartnerCert(publicPartnerCertAliases);
    }

    private MimeMessage verifyWithPublicPartnerCert(List<String> publicPartnerCertAliases) throws MessagingException, KeyStoreException, IOException, CMSException, SignatureVerificationException {
        // Returns the content from the first alias that verifies. A SignatureVerificationException
        // moves on to the next alias and is rethrown only for the last one. A KeyStoreException, a
        // CMSException or any other failure ends the search at once, e.g. a missing certificate
        // for the first of three aliases stops before the second is tried.
        MimeMultipart mm = getMimeMultipart();
        Iterator<String> aliasIterator = publicPartnerCertAliases.iterator();
        while (aliasIterator.hasNext()) {
            keyAlias = aliasIterator.next();
            logger.info("verifying - using certificate '{}'.", keyAlias);
            try {
                return tryVerification(mm, keyAlias);
            } catch (SignatureVerificationException e) {
                logger.debug("verifying with certificate '{}' failed: {}", keyAlias, e.getMessage());
                if (!aliasIterator.hasNext()) {
                    // no further certificate left to try
                    throw e;
                }
            }
        }
        return null;
    }

    private MimeMultipart getMimeMultipart() throws IOException, MessagingException {
        MimeMultipart mm = (MimeMultipart) msg.getContent();
        // A signed multipart needs at least the content part and the signature part.
        if (mm.getCount() < 2) {
            throw new MessagingException("error during processing of multipart mime message - the message seems to be corrupted");
        }
        return mm;
    }

    /**
     * get the signed Message
     *
     * @return the mail message
     * @throws MessagingException for MessagingException
     */
    public MimeMessage getSignedMessage() throws MessagingException {
        // Extracts the signed content without checking the signature; every failure, including a
        // different MIME type, ends in the MessagingException below.
        try {
            if (msg.isMimeType("multipart/signed")) {
                MimeMultipart mm = (MimeMultipart) msg.getContent();
                SMIMESigned s = new SMIMESigned(mm);
                return s.getContentAsMimeMessage(null);
            }
        } catch (Exception e) {
        }

        throw new MessagingException("this seems not to be a valid S/MIME multipart/signed");
    }

    private MimeMessage tryVerification(MimeMultipart mm, String alias) throws KeyStoreException, MessagingException, CMSException, IOException, SignatureVerificationException {
        // Default S/MIME parsing is tried first. A CMSException, including a failed or rejected
        // signature check, makes it retry once with SMIMESignedOverride, which the log calls
        // forced binary mode. A SignatureVerificationException, such as a serial mismatch, is not
        // retried.
        X509Certificate cert = getX509Certificate(alias);
        try {
            logger.debug("trying default verification mode");
            SMIMESigned s = new SMIMESigned(mm);
            trySingleVerification(s, cert);
            return s.getContentAsMimeMessage(null);
        } catch (CMSException e) {
            logger.debug("trying forced binary verification mode instead");
            SMIMESignedOverride s = new SMIMESignedOverride(mm);
            trySingleVerification(s, cert);
            return s.getContentAsMimeMessage(null);
        }
    }

    /**
     * obtain certificate for given alias
     *
     * @param alias alias
     * @return the certificate
     * @throws KeyStoreException -
     */
    private X509Certificate getX509Certificate(String alias) throws KeyStoreException {
        // The keystore stored for the alias is read from the database and the certificate is
        // looked up under that same alias; a missing one throws KeyStoreException.
        final KeyStore ks = keyStoreForAlias(alias);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert == null) {
            throw new KeyStoreException("sender not in keyring");
        }
        serialNumber = cert.getSerialNumber();
        logger.debug("          serial number " + serialNumber);
        return cert;
    }

    /**
     * Protected, so a subclass can supply the keystore from elsewhere.
     */
    protected KeyStore keyStoreForAlias(final String alias) {
        final Database database = new Database();
        return keystoreOperations.readKeystore(database.getAs2KeyStore4Alias(alias));
    }

    /**
     * tries a verification of the given signed data with the given
     * certificate
     *
     * @param s    signature object
     * @param cert certificate to be tested
     * @throws SignatureVerificationException
     */
    private void trySingleVerification(CMSSignedData s, X509Certificate cert) throws SignatureVerificationException, CMSException {

        SignerInformation signer;
        String warn;

        // Only the first signer is examined; with none the method ends at the final throw.
        Iterator<SignerInformation> signerInformationIterator = s.getSignerInfos().getSigners().iterator();
        if (signerInformationIterator.hasNext()) {
            signer = signerInformationIterator.next();

            BigInteger signerSerial = signer.getSID().getSerialNumber();
            logger.debug("signer: " + signerSerial + " " + cert.getSubjectX500Principal() + " - issuer: " + signer.getSID().getIssuer());
            String digestAlgorithmName = SigAlgs.getDigestAlgorithmName(signer.getDigestAlgOID());
            logger.debug("digest algorithm: " + digestAlgorithmName);
            String encryptionAlgorithmName = SigAlgs.getEncryptionAlgorithmName(signer.getEncryptionAlgOID());
            logger.debug("encryption algorithm: " + encryptionAlgorithmName);

            // the serial number of the X509 certificate must equal the signer
            // serial number
            if (serialNumber.equals(signerSerial)) {
                try {
                    // A false result from verify falls through to the CMSException below, which in
                    // default mode triggers the binary retry.
                    if (signer
                            .verify(new JcaSimpleSignerInfoVerifierBuilder()
                                    .setProvider("BC").build(cert))) {
                        logger.debug("signature verified");
                        return;
                    }
                } catch (OperatorCreationException exc) {
                    logger.debug("verification failed: " + exc.getMessage());
                    // Wrapped as SignatureVerificationException, so this failure moves on to the
                    // next alias instead of to the binary retry.
                    throw new SignatureVerificationException(exc);
                } catch (CMSSignerDigestMismatchException exc) {
                    // Digest mismatch and invalid certificate are CMSException subclasses, so they
                    // too trigger the binary retry in default mode.
                    logger.debug("verification failed (digest mismatch): " + exc.getMessage());
                    throw exc;
                } catch (CMSVerifierCertificateNotValidException exc) {
                    logger.debug("verification failed (certificate not valid): " + exc.getMessage());
                    throw exc;
                } catch (CMSException exc) {
                    logger.debug("verification failed for unknown reason: " + exc.getMessage());
                    throw exc;
                }
                logger.debug("verification failed for unknown reason");
                throw new CMSException("verification failed for unknown reason");
            } else {
                // Serials are shown in decimal and hex, e.g. 255 (0xff) - 256 (0x100).
                warn = "serial numbers don't match: " + serialNumber + " (0x"
                        + serialNumber.toString(16) + ") - " + signerSerial + " (0x"
                        + signerSerial.toString(16) + ")";
                logger.warn(warn);
                throw new SignatureVerificationException(
                        "signature verify failed - " + warn);
            }
        }
        throw new SignatureVerificationException("signature verify failed - no signer information");

    }

    public String getSerialNumber() {
        // Decimal form of the serial of the last certificate loaded, or null if none was.
        if (serialNumber == null) return null;
        return serialNumber.toString();
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * recalculates the digest
     *
     * @param requestedMic requested MIC algorithm
     * @return the digest
     */
    public String getVerifiedDigest(DeEnveloper.MICSpec requestedMic) {
        // Hashes the message for the MIC in the requested algorithm and returns it base64-encoded.
        // An enveloped message is hashed in its full written form, headers included; otherwise its
        // binary body parts are hashed. It returns none for no message, a multipart/report, no
        // parts, a null spec or an unknown algorithm.
        try {
            byte[] bb;
            if (this.msg == null) return "none";
            if (msg.isMimeType("multipart/report")) {
                return "none";
            }
            if (hasBeenEnveloped) {
                logger.debug("BAOS");
                ByteArrayOutputStream bbout = new ByteArrayOutputStream();
                this.msg.writeTo(bbout);
                bb = bbout.toByteArray();
            } else {
                ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = MimeHelper.convMime2BinParts(msg);
                if (theBodyParts.isEmpty()) {
                    logger.debug("NO PART");
                    return "none";
                }
                if (theBodyParts.size() < 2) {
                    logger.debug("SINGLE PART");
                    bb = theBodyParts.get(0).getContent();
                } else {
                    logger.debug("MULTI PART");
                    // Parts are joined with no separator, so parts AB and CD are hashed as ABCD.
                    ByteArrayOutputStream bbout = new ByteArrayOutputStream();
                    for (MimeHelper.BinaryMailBodyPart bmbp : theBodyParts) {
                        bbout.write(bmbp.getContent());
                    }
                    bb = bbout.toByteArray();
                }
            }
            // The body is read even when no algorithm is requested or known; those cases still
            // yield none.
            if (requestedMic == null) {
                return "none";
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_SHA1) {
                return Encoding.sha1base64(bb);
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_MD5) {
                return Encoding.md5base64(bb);
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_SHA224) {
                return Encoding.sha224base64(bb);
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_SHA256) {
                return Encoding.sha256base64(bb);
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_SHA384) {
                return Encoding.sha384base64(bb);
            } else if (requestedMic.getAlg() == DeEnveloper.MICSpec.ALG_SHA512) {
                return Encoding.sha512base64(bb);
            }
            return "none";
        } catch (MessagingException | IOException e) {//NOSONAR
            // null, unlike none, signals that the message could not be read.
            return null;
        }
    }


    /**
     * An inner class, so each instance belongs to a Verifier. It is the one failure type that lets
     * verifyWithPublicPartnerCert go on to the next alias.
     */
    public class SignatureVerificationException extends Exception {

        public SignatureVerificationException(String s) {
            super(s);
        }

        public SignatureVerificationException(Exception e) {
            super(e);
        }

    }
}
