/*
 * Checks the message-security paths of the AS2 server end to end. The S/MIME and PGP cases build
 * signed, encrypted or compressed messages with the real layer classes or with BouncyCastle
 * directly, feed the raw bytes to MimeDecoder and read the outcome from the ErrorState it fills.
 * Two more cases run the keystore import tools in a child JVM and compare the AS2CERT rows left in
 * its Derby database. The static partner set up once in setUp is shared by every test and both
 * signs and checks with the same key.
 */
package de.ei.eas2.crypt;

import static org.junit.jupiter.api.Assertions.*;

import de.ei.eas2.TestKeys;
import de.ei.eas2.TestServer;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.crypt.encoder.*;
import de.ei.eas2.db.Partner;
import de.ei.eas2.threads.receiver.MimeDecoder;

import java.io.*;
import java.nio.file.*;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.*;

import javax.mail.internet.*;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.cms.*;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.jcajce.*;
import org.junit.jupiter.api.*;

class CryptoTest {
    static Partner p;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Two test keys are made: cryptok1 backs the shared partner for both directions, and
        // cryptok2 serves as a wrong certificate in verifyFailures.
        TestKeys.create("cryptok1", true);
        TestKeys.create("cryptok2", false);
        p = TestServer.partner("cryptop", "cryptome", "cryptohim");
        p.setMyCert("cryptok1");
        p.setHisCert("cryptok1");
    }

    @Test
    void smimeLayersDecodeWithMic() throws Exception {
        // Each string lists the layers to apply in order, so a value such as "se" would sign and
        // then encrypt; here every run uses a single layer. A character other than 's' or 'c'
        // selects Encrypter, so "e" encrypts.
        for (String layers : new String[]{"s", "e", "c"}) {
            MimeBodyPart part = payload();
            // The MIC is taken from the plain part before any layer is applied, and the decoder
            // must arrive at the same digest after removing that layer.
            String mic = Mic.calculate(part, "sha-256");
            for (char c : layers.toCharArray()) {
                SmimeLayer l = c == 's' ? new Signer(p) : c == 'c' ? new Compressor() : new Encrypter(p);
                l.process(part);
                part = l.getMimeBodyPart();
            }
            ErrorState err = new ErrorState();
            // The digest algorithm handed to the decoder comes from a MIC-options string that
            // names sha-256, matching the algorithm used for the expected value above.
            MimeDecoder dec = new MimeDecoder(p, err, DeEnveloper.getMicFromRCM("x, sha-256"));
            MimeMessage out = dec.decodeData(message(bytes(part)));
            assertFalse(err.hasError(), err.getErrorMessage());
            assertEquals(mic, dec.getMessageDigest(), layers);
            assertEquals("hello as2", new String(out.getInputStream().readAllBytes()), layers);
        }
    }

    @Test
    void verifyFailures() throws Exception {
        Signer s = new Signer(p);
        s.process(payload());
        byte[] wire = bytes(s.getMimeBodyPart());
        // Changing one word after signing keeps the MIME structure valid but breaks the signed
        // digest, which must give an integrity error rather than a verify error.
        assertTrue(decode(p, new String(wire).replace("hello as2", "hello AS2").getBytes()).isIntegrityErr());
        Partner other = new Partner();
        other.setHisCert("cryptok2");
        // The message was signed with cryptok1, so a partner that expects cryptok2 must reject it
        // because the certificate serial numbers differ.
        assertTrue(decode(other, wire).getErrorMessage().contains("serial numbers don't match"));
        other.setHisCert(null);
        // With no partner certificate but signing required, the decoder has nothing to verify
        // against and must report a verify error.
        other.setSign(1);
        assertTrue(decode(other, wire).isVerifyErr());
        assertTrue(decode(null, wire).getErrorMessage().contains("no partner info"));
        // An unsigned payload handed to Verifier must throw rather than pass quietly.
        assertThrows(Verifier.SignatureVerificationException.class, () -> new Verifier(p, message(bytes(payload())), true).verify());
        // a signature structure without any signer
        ByteArrayOutputStream sd = new ByteArrayOutputStream();
        // The signed-data structure is built with no signers added, and the false flag leaves the
        // content outside it, so the signature part carries no SignerInfo at all.
        sd.write(Base64.getMimeEncoder().encode(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("x".getBytes()), false).getEncoded()));
        String noSigner = multipart("signed; protocol=\"application/pkcs7-signature\"", "Content-Type: text/plain\r\n\r\nx",
                "application/pkcs7-signature\r\nContent-Transfer-Encoding: base64", sd);
        assertTrue(decode(p, noSigner.getBytes()).isVerifyErr());
    }

    @Test
    void pgpEncryptedAndSignedDecode() throws Exception {
        Path dir = Files.createTempDirectory("pgp");
        PGPKeyPair kp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, TestKeys.make("pgp").pair(), new Date());
        // 1 RSA, 8 SHA-256, 9 AES-256, 7 AES-128
        PGPSecretKey sk = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, kp, "pgp@test", null, null,
                new JcaPGPContentSignerBuilder(1, 8), new JcePBESecretKeyEncryptorBuilder(9).build("pw".toCharArray()));
        // The secret and public rings are written as separate files from the one generated key, so
        // the same key both decrypts and verifies.
        Files.write(dir.resolve("sec"), sk.getEncoded());
        Files.write(dir.resolve("pub"), sk.getPublicKey().getEncoded());
        // The keyring paths and passphrase are set as system properties before any PGP message is
        // decoded.
        System.setProperty("pgp.secret.keyring", dir + "/sec");
        System.setProperty("pgp.public.keyring", dir + "/pub");
        System.setProperty("pgp.passphrase", "pw");
        String entity = "Content-Type: text/plain\r\n\r\nhello pgp";
        assertPgp(encrypted(kp, entity));
        assertPgp(signed(kp, entity));
        Partner strict = new Partner();
        strict.setEncrypt(1);
        // A partner that demands encryption must refuse a message that is only signed.
        assertTrue(decode(strict, signed(kp, entity).getBytes()).isInsufficientSecurityErr());
        strict.setEncrypt(0);
        strict.setSign(1);
        // Demanding a signature on a message that is only encrypted must give a verify error, not
        // an insufficient-security error.
        assertTrue(decode(strict, encrypted(kp, entity).getBytes()).isVerifyErr());
        // signed, then encrypted (RFC 3156, 6.1), by a key that is not in the public ring
        PGPKeyPair stranger = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, TestKeys.make("pgpx").pair(), new Date());
        ErrorState err = new ErrorState();
        // Decryption succeeds because kp is in the secret ring, but the inner signature comes from
        // a key that is not in the public ring.
        new MimeDecoder(p, err).decodeData(message(encrypted(kp, signed(stranger, entity)).getBytes()));
        assertTrue(err.isVerifyErr());
    }

    /**
     * Joins two parts under the fixed boundary "b"; the second part's bytes are added through the
     * stream's toString.
     */
    static String multipart(String type, String part1, String type2, ByteArrayOutputStream part2) {
        return "Content-Type: multipart/" + type + "; boundary=b\r\n\r\n--b\r\n" + part1
                + "\r\n--b\r\nContent-Type: " + type2 + "\r\n\r\n" + part2 + "\r\n--b--\r\n";
    }

    static String encrypted(PGPKeyPair kp, String entity) throws Exception {
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        // The encrypted data carries an integrity packet.
        PGPEncryptedDataGenerator eg = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(7).setWithIntegrityPacket(true));
        eg.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(kp.getPublicKey()));
        // The streams nest literal inside encrypted inside armored, and try-with-resources closes
        // them in reverse order, so each packet and the armor trailer are complete before enc is
        // read.
        try (OutputStream a = new ArmoredOutputStream(enc); OutputStream e = eg.open(a, new byte[4096]);
             OutputStream l = new PGPLiteralDataGenerator().open(e, 'b', "", new Date(), new byte[4096])) {
            l.write(entity.getBytes());
        }
        // The first part is the fixed "Version: 1" control part of the multipart/encrypted layout.
        return multipart("encrypted; protocol=\"application/pgp-encrypted\"", "Content-Type: application/pgp-encrypted\r\n\r\nVersion: 1",
                "application/octet-stream", enc);
    }

    static String signed(PGPKeyPair kp, String entity) throws Exception {
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        PGPSignatureGenerator sg = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(1, 8));
        // A binary-document signature hashes the entity bytes exactly as given, CRLFs included, so
        // they must equal the first part that multipart places in the message.
        sg.init(PGPSignature.BINARY_DOCUMENT, kp.getPrivateKey());
        sg.update(entity.getBytes());
        try (ArmoredOutputStream a = new ArmoredOutputStream(sig)) {
            sg.generate().encode(a);
        }
        return multipart("signed; protocol=\"application/pgp-signature\"", entity, "application/pgp-signature", sig);
    }

    static void assertPgp(String message) throws Exception {
        ErrorState err = new ErrorState();
        MimeDecoder dec = new MimeDecoder(p, err);
        MimeMessage out = dec.decodeData(message(message.getBytes()));
        assertFalse(err.hasError(), err.getErrorMessage());
        assertEquals("hello pgp", new String(out.getInputStream().readAllBytes()));
        // The alias reported is the user ID given to the key in pgpEncryptedAndSignedDecode.
        assertEquals("pgp@test", dec.getVerifiedCertKeyAlias());
    }

    @Test
    void jksdbimportImportsOnceUnlessForced() throws Exception {
        Path dir = Files.createTempDirectory("jks");
        String db = dir + "/db", ks = dir + "/k.p12", tool = "de.ei.eas2.prog.jksdbimport";
        TestKeys.writePkcs12(Path.of(ks), TestKeys.make("jkskey"), TestKeys.make("jkscert"));
        assertTrue(run(db, tool, "-file", ks).contains("DONE."));
        // A second plain run must stop because the table already holds rows.
        assertTrue(run(db, tool, "-file", ks).contains("AS2CERT table is not empty - stopping"));
        assertTrue(run(db, tool, "-force", "-file", ks).contains("DONE."));
        // Each row is alias + PRIV + DFLT1 + DFLT2, so "jkskey111" is the private key marked as
        // both defaults and "jkscert000" the bare certificate. After the forced run there are
        // still only two rows.
        assertEquals("jkscert000,jkskey111", rows(db));
    }

    @Test
    void keystoreMigraterSkipsLongAliases() throws Exception {
        Path dir = Files.createTempDirectory("mig");
        // The alias has 33 characters, one more than the 32 the tool accepts.
        String db = dir + "/db", ks = dir + "/k.p12", longAlias = "x".repeat(33);
        TestKeys.writePkcs12(Path.of(ks), TestKeys.make("migkey"), TestKeys.make(longAlias));
        assertTrue(run(db, "de.ei.eas2.crypt.KeystoreMigrater", ks, db).contains(longAlias + " more than 32 chars"));
        // Only the short alias is stored, as a private key that is not marked as a default.
        assertEquals("migkey100", rows(db));
    }

    static MimeBodyPart payload() throws Exception {
        Mimer m = new Mimer();
        m.setFileInfo(new FileTypeCombo("a.txt", "text/plain"));
        m.process("hello as2".getBytes());
        return m.getMimeBodyPartForDirectUsage();
    }

    static byte[] bytes(MimeBodyPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        return out.toByteArray();
    }

    static MimeMessage message(byte[] b) throws Exception {
        return new MimeMessage(null, new ByteArrayInputStream(b));
    }

    static ErrorState decode(Partner partner, byte[] wire) throws Exception {
        ErrorState err = new ErrorState();
        new MimeDecoder(partner, err).decodeData(message(wire));
        return err;
    }

    /** runs a tool in its own JVM and database (it calls System.exit or shuts the database down) */
    static String run(String db, String... args) throws Exception {
        // The child uses the same Java installation and class path, and the database path is
        // passed as a system property, so each tool gets its own database.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Ddatabase.path=" + db));
        cmd.addAll(List.of(args));
        // Standard error is merged in so that messages printed to either stream can be matched.
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe.
        String out = new String(pr.getInputStream().readAllBytes());
        pr.waitFor();
        return out;
    }

    static String rows(String db) throws Exception {
        StringJoiner j = new StringJoiner(",");
        // The child JVM has already exited, so this JVM opens the Derby database at the same path
        // itself.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT ALIAS, PRIV, DFLT1, DFLT2 FROM AS2CERT ORDER BY ALIAS")) {
            while (rs.next()) {
                j.add(rs.getString(1) + rs.getInt(2) + rs.getInt(3) + rs.getInt(4));
            }
        }
        return j.toString();
    }
}
