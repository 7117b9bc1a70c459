/*
 * Strips the security layers from a received AS2 MIME message and returns the innermost content.
 * decodeData takes the PGP path when the top-level type is multipart/encrypted with protocol
 * application/pgp-encrypted or multipart/signed with application/pgp-signature; otherwise it loops
 * over S/MIME layers, removing one encryption, compression or signature layer per pass. Failures
 * are not thrown but recorded in the ErrorState the caller passed in, so the caller checks it
 * after decodeData. Results such as payload size, MIC digest, signer alias and serial, and the
 * certificate flag stay in fields read through the getters after decoding.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.MemoryChecker;
import de.ei.eas2.crypt.Decrypter;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.crypt.pgp.PgpDecrypter;
import de.ei.eas2.crypt.pgp.PgpVerifier;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify, decrypt and uncompress according to the
 * AS2 standard.
 */
public class MimeDecoder {

    private static final Logger logger = LoggerFactory.getLogger(MimeDecoder.class);

    /**
     * May be null; the required-security checks are then skipped, and the value is still handed to
     * Decrypter and Verifier.
     */
    private final Partner partner;
    /**
     * Null when the two-argument constructor is used; it is passed on to the Verifier for the MIC
     * calculation.
     */
    private final DeEnveloper.MICSpec micRequest;
    private final ErrorState err;

    // return values
    private long fileSize = -1;
    /**
     * Null means no MIC has been computed yet: the S/MIME path computes one at its end only while
     * it is still null, and the PGP path sets it to an empty string.
     */
    private String messageDigest = null;
    private String verifiedCertSerialNumber;
    private String verifiedCertKeyAlias;

    /**
     * Set when an S/MIME layer has smime-type certs-only.
     */
    private boolean receivedCertificate = false;

    public MimeDecoder(Partner partner, ErrorState errorState) {
        this(partner, errorState, null);
    }

    /**
     * This constructor can be used to pass an explicit MIC request.
     */
    public MimeDecoder(Partner partner, ErrorState errorState, DeEnveloper.MICSpec micRequest) {
        this.partner = partner;
        this.err = errorState;
        this.micRequest = micRequest;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMessageDigest() {
        return messageDigest;
    }

    public String getVerifiedCertSerialNumber() {
        return verifiedCertSerialNumber;
    }

    public String getVerifiedCertKeyAlias() {
        return verifiedCertKeyAlias;
    }

    public boolean haveReceivedCertificate() {
        return receivedCertificate;
    }

    /**
     * On a MessagingException the error flag is set and the message is returned as far as it was
     * decoded, with fileSize left at its prior value (initially -1). MemoryChecker.check runs
     * after every call, whether it succeeded or failed.
     */
    public MimeMessage decodeData(MimeMessage mimeMessage) {

        try {
            String protocol = getProtocol(mimeMessage);
            if (isMessagePgpEncrypted(mimeMessage, protocol) || isMessagePgpSigned(mimeMessage, protocol)) {
                mimeMessage = decodePgpMessage(mimeMessage, protocol);
            } else {
                mimeMessage = decodeSMimeMessage(mimeMessage);
            }
            // JavaMail's getSize returns -1 when the size cannot be determined.
            fileSize = mimeMessage.getSize();
        } catch (MessagingException e) {
            logger.warn("Message could not be decoded: {}", e.getMessage(), e);
            err.setDecryptErr(true);
            err.setErrorMessage("Message could not be decoded: " + e.getMessage());
        } finally {
            MemoryChecker.check();
        }
        return mimeMessage;
    }

    private boolean isMessagePgpSigned(MimeMessage msg, String protocol) throws MessagingException {
        // Both the MIME type and the protocol parameter must match, and the protocol is compared
        // without regard to case.
        return msg.isMimeType("multipart/signed") && protocol.equalsIgnoreCase("application/pgp-signature");
    }

    private boolean isMessagePgpEncrypted(MimeMessage msg, String protocol) throws MessagingException {
        return msg.isMimeType("multipart/encrypted") && protocol.equalsIgnoreCase("application/pgp-encrypted");
    }

    private MimeMessage decodePgpMessage(MimeMessage mimeMessage, String protocol) throws MessagingException {

        // These flags record whether a layer was actually removed, and the security check below
        // relies on them.
        boolean messageIsEncrypted = false;
        boolean messageIsSigned = false;
        // When decryption fails, or the first part is not the PGP control part, the message stays
        // as it was and the encrypted flag stays false.
        if (isMessagePgpEncrypted(mimeMessage, protocol)) {
            MimeMessage decryptedMessage = decryptPgpMessage(mimeMessage);
            if (!err.isDecryptErr() && decryptedMessage != null) {
                mimeMessage = decryptedMessage;
                messageIsEncrypted = true;
            }
        }
        // The protocol is read again because decryption may have replaced the message, and with it
        // its Content-Type.
        if (isMessagePgpSigned(mimeMessage, getProtocol(mimeMessage))) {
            MimeMessage signedMessageContent = verifyPgpMessage(mimeMessage);
            if (!err.isVerifyErr() && signedMessageContent != null) {
                mimeMessage = signedMessageContent;
                messageIsSigned = true;
            }
        }

        // check for insufficient security, as for S/MIME
        if (isNoReport(mimeMessage) && partner != null) {
            if (partner.isEncrypt() && !messageIsEncrypted) {
                err.setInsufficientSecurityErr(true);
                err.setErrorMessage("Configuration requires message to be encrypted, but it was not.");
                logger.warn(err.getErrorMessage());
            }
            if (partner.isSign() && !messageIsSigned) {
                err.setVerifyErr(true);
                err.setErrorMessage("Configuration requires message to be signed, but it was not.");
                logger.warn(err.getErrorMessage());
            }
        }
        // The PGP path computes no MIC; the empty string marks the digest as set.
        messageDigest = "";

        return mimeMessage;
    }

    private boolean isMessageACertificate(String smimeType) {
        return smimeType.equalsIgnoreCase("certs-only");
    }

    private void calculateMessageDigest(MimeMessage mimeMessage, boolean envelopedMessages) {
        // The envelopedMessages flag is passed through to the Verifier along with the MIC request.
        Verifier verifier = new Verifier(partner, mimeMessage, envelopedMessages);
        messageDigest = verifier.getVerifiedDigest(micRequest);
        logger.debug("micAlg: {} ({})", DeEnveloper.getMicAlgFromSpec(micRequest), messageDigest);
    }

    private boolean isMessageSigned(String smimeType) {
        return smimeType.equalsIgnoreCase("multipart/signed");
    }

    private boolean isMessageCompressed(String smimeType) {
        return smimeType.equalsIgnoreCase("compressed-data");
    }

    private boolean isMessageEncrypted(String smimeType) {
        // A pkcs7-mime message without an smime-type parameter falls back to its base type and so
        // is handled as encrypted.
        return (smimeType.equalsIgnoreCase("enveloped-data") || smimeType.equalsIgnoreCase("application/pkcs7-mime"));
    }

    private MimeMessage decryptPgpMessage(MimeMessage encryptedMessage) {
        logger.info("PGP DECRYPTING...");
        MimeMessage decryptedMessage = null;
        try {
            // check first mime body part
            ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = MimeHelper.convMime2BinParts(encryptedMessage);
            // The first part must be the application/pgp-encrypted control part, and the second
            // holds the ciphertext. A mismatch returns null with no error flag, while a message
            // with fewer parts throws and ends up as a decrypt error.
            MimeHelper.BinaryMailBodyPart part = theBodyParts.get(0);
            if (!part.getType().startsWith("application/pgp-encrypted")) {
                return null;
            }

            // check second mime body part
            part = theBodyParts.get(1);

            PgpDecrypter pgpDec = new PgpDecrypter();
            decryptedMessage = pgpDec.decrypt(part);
            // Alias and serial come from the decryption key and are overwritten if a signature is
            // verified afterwards.
            verifiedCertKeyAlias = pgpDec.getUserId();
            verifiedCertSerialNumber = pgpDec.getSerialNumber();

        } catch (Exception e) {
            logger.warn("PGP decryption error", e);
            err.setDecryptErr(true);
            err.setErrorMessage(e.getMessage());
        }
        return decryptedMessage;
    }

    private MimeMessage verifyPgpMessage(MimeMessage signedMessage) {
        logger.info("PGP VERIFYING...");
        MimeMessage signedMessageContent = null;
        try {
            PgpVerifier pgpVer = new PgpVerifier();
            signedMessageContent = pgpVer.verify(signedMessage);
            verifiedCertKeyAlias = pgpVer.getUserId();
            verifiedCertSerialNumber = pgpVer.getSerialNumber();
        } catch (Exception e) {
            logger.warn("PGP verification error", e);
            err.setVerifyErr(true);
            err.setErrorMessage(e.getMessage());
        }
        return signedMessageContent;
    }

    private MimeMessage decodeSMimeMessage(MimeMessage mimeMessage) throws MessagingException {

        boolean envelopedMessages = false;
        boolean messageIsEncrypted = false;
        boolean messageIsSigned = false;

        // Each pass removes one layer until the content is neither pkcs7-mime nor
        // multipart/signed. Example: encrypted around signed data takes one pass to decrypt into
        // multipart/signed and another to verify, and the loop ends at the plain payload.
        while (isMessageSignedOrEncrypted(mimeMessage)) {
            String smimeType = getSmimeType(mimeMessage);
            if (isMessageACertificate(smimeType)) {
                // certificate message: nothing more to decode
                logger.info("received certificate");
                receivedCertificate = true;
                break;
            }
            // Set once any layer other than certs-only is seen, and used for the final MIC
            // calculation.
            envelopedMessages = true;

            // decryption and decompression, then verification
            if (isMessageEncrypted(smimeType)) {
                MimeMessage decryptedMessage = decryptMessage(mimeMessage);
                if (!err.isDecryptErr() && decryptedMessage != null) {
                    mimeMessage = decryptedMessage;
                    messageIsEncrypted = true;
                } else
                    break;
            } else if (isMessageCompressed(smimeType)) {
                MimeMessage decompressedMessage = decompressMessage(mimeMessage);
                if (!err.isDecompressErr() && decompressedMessage != null) {
                    mimeMessage = decompressedMessage;
                } else
                    break;
            } else if (isMessageSigned(smimeType)) {
                // verifyMessage returns the signed content even when verification fails, so the
                // message is replaced before the loop breaks on a verify or integrity error.
                mimeMessage = verifyMessage(mimeMessage);
                if (!err.isVerifyErr() && !err.isIntegrityErr()) {
                    // calculate MIC for signed messages, done in Verifier
                    calculateMessageDigest(mimeMessage, true);
                    messageIsSigned = true;
                } else
                    break;
            } else {
                logger.warn("unknown smime type: {}", smimeType);
                err.setUnknownSMimeType(true);
                err.setErrorMessage("unknown smime type: " + smimeType);
                break;
            }
        }

        // check for insufficient security
        if (isNoReport(mimeMessage) && partner != null) {
            if (partner.isEncrypt() && !messageIsEncrypted) {
                err.setInsufficientSecurityErr(true);
                err.setErrorMessage("Configuration requires message to be encrypted, but it was not.");
                logger.warn(err.getErrorMessage());
            }
            if (partner.isSign() && !messageIsSigned) {
                err.setVerifyErr(true);
                err.setErrorMessage("Configuration requires message to be signed, but it was not.");
                logger.warn(err.getErrorMessage());
            }
        }

        // Covers unsigned messages, where the MIC is taken over the final content, with
        // envelopedMessages telling whether any layer was removed.
        if (messageDigest == null) {
            calculateMessageDigest(mimeMessage, envelopedMessages);
        }

        return mimeMessage;
    }

    private boolean isMessageSignedOrEncrypted(MimeMessage mimeMessage) throws MessagingException {
        return (mimeMessage.isMimeType("application/pkcs7-mime") || mimeMessage.isMimeType("multipart/signed"));
    }

    /**
     * A failure to read the type counts as "not a report", so the security checks still apply.
     */
    private boolean isNoReport(MimeMessage mesg) {
        try {
            if (mesg.isMimeType("multipart/report"))
                return false;
        } catch (Exception e) {
            logger.warn("Could not check mime type of received message: {}", e.getMessage(), e);
        }
        return true;
    }

    private MimeMessage decryptMessage(MimeMessage encryptedMessage) {
        logger.info("DECRYPTING...");
        MimeMessage decryptedMessage = null;
        try {
            Decrypter decrypter = new Decrypter();
            decryptedMessage = decrypter.decrypt(encryptedMessage, partner);
        } catch (Exception e) {
            logger.warn("decryption error: {}", e.getMessage(), e);
            err.setDecryptErr(true);
            err.setErrorMessage(e.getMessage());
        }
        return decryptedMessage;
    }

    private MimeMessage decompressMessage(MimeMessage compressedMessage) {
        logger.info("DECOMPRESSING...");
        MimeMessage decompressedMessage = null;
        try {
            // The CMS compressed structure is read from the message body, expanded with zlib and
            // parsed as a new MIME message.
            CMSCompressedData compressed = new CMSCompressedData(compressedMessage.getInputStream());
            byte[] data = compressed.getContent(new ZlibExpanderProvider());
            decompressedMessage = new MimeMessage(null, new ByteArrayInputStream(data));
        } catch (Exception e) {
            logger.warn("decompression error: {}", e.getMessage(), e);
            err.setDecompressErr(true);
            err.setErrorMessage(e.getMessage());
        }
        return decompressedMessage;
    }

    private MimeMessage verifyMessage(MimeMessage mimeMessage) throws MessagingException {
        logger.info("VERIFYING...");
        Verifier verifier = new Verifier(partner, mimeMessage, true);
        MimeMessage signedMessageContent;
        try {
            signedMessageContent = verifier.verify();
            verifiedCertKeyAlias = verifier.getKeyAlias();
            verifiedCertSerialNumber = verifier.getSerialNumber();
        } catch (Exception e) {
            logger.warn("verification error: {}", e.getMessage(), e);
            // A digest mismatch means the content was altered and is flagged as an integrity
            // error, while any other failure is a verify error.
            if (e instanceof CMSSignerDigestMismatchException) {
                err.setIntegrityErr(true);
            } else {
                err.setVerifyErr(true);
            }
            err.setErrorMessage(e.getMessage());
            signedMessageContent = verifier.getSignedMessage();
        }
        return signedMessageContent;
    }

    private String getSmimeType(MimeMessage msg) throws MessagingException {
        // Example: "application/pkcs7-mime; smime-type=enveloped-data" gives "enveloped-data", and
        // "multipart/signed; protocol=..." has no smime-type and gives "multipart/signed".
        ContentType mimeContentType = new ContentType(msg.getContentType());
        String smimeType = mimeContentType.getParameter("smime-type");
        if (smimeType == null) {
            smimeType = mimeContentType.getBaseType();
        }
        return smimeType;
    }

    private String getProtocol(MimeMessage msg) throws MessagingException {
        // Example: a protocol parameter of "application/pgp-signature" is returned as is, a
        // missing parameter yields the base type, and an unparseable header yields "unknown".
        String protocol = "unknown";
        try {
            String contType = msg.getContentType();
            ContentType mimeContentType = new ContentType(contType);
            protocol = mimeContentType.getParameter("protocol");
            if (protocol == null) {
                protocol = mimeContentType.getBaseType();
            }
        } catch (ParseException e) {
        }
        return protocol;
    }

}
