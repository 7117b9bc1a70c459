/*
 * Checks a PGP/MIME signed message. The first body part, written out with its headers, is the
 * signed content, and the second part holds the signature packets. verify looks up the signing key
 * by key id in the ring from PgpKeys and checks the content bytes against it. Only after a
 * successful check does it set the user id and hex key id that the getters return, so a failed
 * call leaves the values of the last good call. It returns the first part parsed again as a
 * standalone MimeMessage.
 */
package de.ei.eas2.crypt.pgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Verifies a PGP/MIME signed message (RFC 3156, multipart/signed with application/pgp-signature)
 * with the public key ring.
 */
public class PgpVerifier {

    private String userId;
    private String serialNumber;

    /**
     * @return the signed content
     */
    public MimeMessage verify(MimeMessage msg) throws MessagingException, IOException, PGPException {
        // Parses the parts from the message's data source; part 0 must be the content and part 1
        // the signature, and any parts after those are ignored.
        MimeMultipart mm = new MimeMultipart(msg.getDataHandler().getDataSource());
        if (mm.getCount() < 2) {
            throw new MessagingException("PGP signed message needs two parts");
        }
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // writeTo emits the part's headers and body, and the signature is checked over exactly
        // these bytes, so writing the part any other way makes verification fail.
        mm.getBodyPart(0).writeTo(signed);
        // The signature is parsed before the key lookup because its key id selects the public key.
        PGPSignature sig = signature(mm.getBodyPart(1));

        PGPPublicKeyRingCollection publicKeys = PgpKeys.publicKeyRings();
        PGPPublicKey key = publicKeys.getPublicKey(sig.getKeyID());
        if (key == null) {
            throw new PGPException("no public key " + PgpKeys.keyId(sig.getKeyID()) + " in key ring");
        }
        // The provider name "BC" must be registered as a JCA provider; init must run before update
        // and verify.
        sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
        sig.update(signed.toByteArray());
        if (!sig.verify()) {
            throw new PGPException("PGP signature verify failed");
        }
        // Takes the user id from the first key of the ring that holds the signing key, so a subkey
        // signature still reports the ring's primary identity.
        userId = PgpKeys.userId(publicKeys.getPublicKeyRing(sig.getKeyID()).getPublicKey());
        serialNumber = PgpKeys.keyId(sig.getKeyID());
        // Parses the same signed bytes again with no session, so the returned message carries the
        // content part's own headers.
        return new MimeMessage(null, new ByteArrayInputStream(signed.toByteArray()));
    }

    private static PGPSignature signature(BodyPart part) throws MessagingException, IOException, PGPException {
        // The decoder stream accepts both ASCII-armored and binary signature data.
        try (InputStream in = PGPUtil.getDecoderStream(part.getInputStream())) {
            JcaPGPObjectFactory factory = new JcaPGPObjectFactory(in);
            Object o = factory.nextObject();
            // Unwraps one level of compression and reads the first object inside it.
            if (o instanceof PGPCompressedData) {
                o = new JcaPGPObjectFactory(((PGPCompressedData) o).getDataStream()).nextObject();
            }
            if (!(o instanceof PGPSignatureList) || ((PGPSignatureList) o).isEmpty()) {
                throw new PGPException("no PGP signature found");
            }
            // Only the first signature of the list is checked; any others are ignored.
            return ((PGPSignatureList) o).get(0);
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return the key id of the signing key, hexadecimal
     */
    public String getSerialNumber() {
        return serialNumber;
    }
}
