/*
 * Loads the PGP key rings from files named in the settings. Both armored and binary files are
 * accepted, since PGPUtil.getDecoderStream detects the format. Each call reads the file again. The
 * class also supplies the passphrase and formats key ids and user ids for PgpDecrypter.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * The PGP key rings named in the settings.
 */
class PgpKeys {

    private PgpKeys() {
    }

    static PGPSecretKeyRingCollection secretKeyRings() throws IOException, PGPException {
        try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(Paths.get(required(PropertyReader.getPgpSecretKeyRing()))))) {
            return new PGPSecretKeyRingCollection(in, new JcaKeyFingerprintCalculator());
        }
    }

    static PGPPublicKeyRingCollection publicKeyRings() throws IOException, PGPException {
        try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(Paths.get(required(PropertyReader.getPgpPublicKeyRing()))))) {
            return new PGPPublicKeyRingCollection(in, new JcaKeyFingerprintCalculator());
        }
    }

    static char[] passphrase() {
        String passphrase = PropertyReader.getPgpPassphrase();
        // A missing passphrase setting gives an empty array rather than null.
        return passphrase == null ? new char[0] : passphrase.toCharArray();
    }

    /**
     * @return the first user id of the master key of a ring, null when it has none
     */
    static String userId(PGPPublicKey masterKey) {
        Iterator<String> ids = masterKey.getUserIDs();
        return ids.hasNext() ? ids.next() : null;
    }

    static String keyId(long keyId) {
        // Unsigned, zero-padded, 16 upper-case hex digits; a negative id prints in two's
        // complement, so -1 becomes FFFFFFFFFFFFFFFF.
        return String.format("%016X", keyId);
    }

    private static String required(String keyRingFile) throws IOException {
        // A missing or blank setting fails as an IOException before any file is opened.
        if (keyRingFile == null || keyRingFile.isBlank()) {
            throw new IOException("no PGP key ring configured");
        }
        return keyRingFile;
    }
}
