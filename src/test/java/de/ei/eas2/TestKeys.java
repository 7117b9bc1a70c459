/*
 * Creates keys for tests: make builds a key pair and a self-signed certificate in memory, create
 * also stores them as an AS2CERT row in the database, and writePkcs12 writes keys into a PKCS12
 * file. The alias serves as certificate name, database alias and keystore entry name, so later
 * lookups by that alias find the same key.
 */
package de.ei.eas2;

import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test keys: RSA 2048 key pairs with a self-signed certificate (CN = alias). */
public class TestKeys {

    /**
     * The certificate holds the public key of pair and names alias as both subject and issuer.
     */
    public record Key(String alias, KeyPair pair, X509Certificate cert) {
    }

    public static Key make(String alias) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=" + alias);
        // Subject and issuer are the same name and the certificate is signed with its own private
        // key; the serial is System.nanoTime(), and validity runs from now for 9,000,000,000 ms,
        // about 104 days.
        return new Key(alias, pair, new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 9000000000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))));
    }

    /** a new key stored as AS2CERT row, with its private key (priv) or the certificate only */
    public static Key create(String alias, boolean priv) throws Exception {
        Key k = make(alias);
        KeystoreTemplate kt = new KeystoreTemplate();
        KeyStore ks = kt.newKeyStore("JKS");
        // With priv false no private key is passed into the keystore entry, and the row's priv
        // flag is set to 0 to match.
        kt.updateCertificate(new X509CertPlus(alias, k.cert(), priv ? k.pair().getPrivate() : null, new Certificate[]{k.cert()}), ks);
        As2Cert c = new As2Cert();
        c.setAlias(alias);
        c.setName(alias);
        c.setPriv(priv ? 1 : 0);
        // The row stores the whole serialized JKS keystore, not the bare certificate.
        c.setKeyStore(kt.keyStoreToByteArray(ks));
        new Database().addAs2Cert(c);
        return k;
    }

    /** writes a PKCS12 keystore (password eas2pw) with a key entry and certificate entries */
    public static void writePkcs12(Path file, Key keyEntry, Key... certEntries) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key entry uses the same password as the store and a chain of just its own
        // certificate; each extra key adds only its certificate, without a private key.
        ks.setKeyEntry(keyEntry.alias(), keyEntry.pair().getPrivate(), "eas2pw".toCharArray(), new Certificate[]{keyEntry.cert()});
        for (Key k : certEntries) {
            ks.setCertificateEntry(k.alias(), k.cert());
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, "eas2pw".toCharArray());
        }
    }
}
