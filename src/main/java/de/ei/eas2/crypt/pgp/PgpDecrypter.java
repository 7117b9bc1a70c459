/*
 * Decrypts a PGP/MIME encrypted part. It reads our secret key rings from the configured file,
 * walks the encrypted-data list for a public-key packet whose key id is in those rings, and
 * unlocks that key with the configured passphrase. It then unpacks the literal data, going through
 * a compression layer when one is present, and parses the plaintext as a MimeMessage. userId and
 * serialNumber describe the key used and are set only by a successful decrypt, so they are read
 * after it.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.as2.MimeHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * Decrypts the encrypted part of a PGP/MIME message (RFC 3156) with our secret key ring.
 */
public class PgpDecrypter {

    private String userId;
    private String serialNumber;

    public MimeMessage decrypt(MimeHelper.BinaryMailBodyPart part) throws IOException, PGPException, MessagingException {
        PGPSecretKeyRingCollection secretKeys = PgpKeys.secretKeyRings();
        JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(part.getContent())));
        Object o = factory.nextObject();
        if (!(o instanceof PGPEncryptedDataList)) {
            // Only one leading object is skipped before the data is rejected.
            o = factory.nextObject(); // a marker packet may come first
        }
        if (!(o instanceof PGPEncryptedDataList)) {
            throw new PGPException("no PGP encrypted data found");
        }
        // Password-based packets and packets for keys we do not hold are skipped; the first usable
        // one decides the result.
        for (PGPEncryptedData ed : (PGPEncryptedDataList) o) {
            if (!(ed instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            PGPPublicKeyEncryptedData pked = (PGPPublicKeyEncryptedData) ed;
            PGPSecretKey secretKey = secretKeys.getSecretKey(pked.getKeyID());
            if (secretKey == null) {
                continue;
            }
            // When no passphrase is configured, an empty one is tried.
            PGPPrivateKey key = secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(PgpKeys.passphrase()));
            // The literal data is read completely here, which the integrity check below needs
            // before verify() can be called.
            byte[] data = literalData(new JcaPGPObjectFactory(pked.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(key))));
            // Packets without integrity protection are accepted without this check.
            if (pked.isIntegrityProtected() && !pked.verify()) {
                throw new PGPException("PGP message failed the integrity check");
            }
            // The user id comes from the master key of the ring that holds the key, which may
            // itself be a subkey.
            userId = PgpKeys.userId(secretKeys.getSecretKeyRing(pked.getKeyID()).getPublicKey());
            // For example, key id 0x1234 becomes "0000000000001234".
            serialNumber = PgpKeys.keyId(pked.getKeyID());
            return new MimeMessage(null, new ByteArrayInputStream(data));
        }
        throw new PGPException("no secret key for this PGP message");
    }

    /**
     * Returns the first literal packet, descending into a compressed packet through a fresh
     * factory over its decompressed stream.
     */
    private static byte[] literalData(JcaPGPObjectFactory factory) throws IOException, PGPException {
        for (Object o = factory.nextObject(); o != null; o = factory.nextObject()) {
            if (o instanceof PGPCompressedData) {
                return literalData(new JcaPGPObjectFactory(((PGPCompressedData) o).getDataStream()));
            }
            if (o instanceof PGPLiteralData) {
                try (InputStream in = ((PGPLiteralData) o).getInputStream()) {
                    return in.readAllBytes();
                }
            }
        }
        // Reached when the stream ends without a literal packet.
        throw new PGPException("PGP message holds no literal data");
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return the key id of the key used, hexadecimal
     */
    public String getSerialNumber() {
        return serialNumber;
    }
}
