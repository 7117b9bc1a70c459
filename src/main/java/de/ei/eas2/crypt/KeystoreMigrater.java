/*
 * Moves every entry of a keystore file into the database's certificate records. The license is
 * read and registered with eas2s first. Each alias's certificate is then copied into its own new
 * JKS keystore, and those bytes are stored on the existing record for that alias or on a new one.
 * main takes the keystore and database paths and sets the database path before migrating.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.conn.ManagedConnection;
import de.ei.eas2.prog.eas2s;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeystoreMigrater {

    private static final String KEY_STORE_TYPE = "JKS";
    private final Path keystorePath;

    public KeystoreMigrater(final String path) {
        this.keystorePath = Paths.get(path);
    }

    public void migrate() throws Exception {
        // With no keystore file it returns before the license or the database is touched.
        if (Files.notExists(keystorePath)) return;
        final LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        eas2s.setLicman(this, lm);
        final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

        Security.addProvider(new BouncyCastleProvider());

        final KeyStore ks = loadKeyStore();
        final Enumeration<String> allKeys = ks.aliases();
        final Database db = new Database();

        while (allKeys.hasMoreElements()) {
            String alias = allKeys.nextElement();
            X509CertPlus cp = keystoreOperations.readCertificate(ks, alias);
            final As2Cert existing = db.getAs2Cert(alias);

            final As2Cert c = existing != null ? existing : new As2Cert();
            final KeyStore newKeyStore = keystoreOperations.newKeyStore(KEY_STORE_TYPE);

            keystoreOperations.updateCertificate(cp, newKeyStore);

            byte[] bb = keystoreOperations.keyStoreToByteArray(newKeyStore);
            c.setKeyStore(bb);

            // Version 0 is taken as not yet stored. Such a record gets its alias and name from the
            // certificate, plus the private flag when the source entry holds a key, and is then
            // inserted.
            if (c.getVersion() == 0) {
                c.setAlias(cp.getAlias());
                c.setName(cp.getDnCN());
                if (ks.isKeyEntry(alias)) {
                    c.setPriv(1);
                }

                // Only the insert path skips bad aliases: null, or longer than 32 characters, so a
                // 33-character alias is reported and not stored.
                if (c.getAlias() == null) {
                    System.err.println("Wrong Alias: null, skipped.");
                    continue;
                }
                if (c.getAlias().length() > 32) {
                    System.err.printf("Wrong Alias: %s more than 32 chars, skipped.%n", c.getAlias());
                    continue;
                }

                db.addAs2Cert(c);
            } else {
                db.updAs2Cert(c);
            }


        }

        // Reached only when every alias was processed without an exception.
        Database.shutdown();

    }

    /**
     * PKCS12 is tried first; any failure falls back to JKS, and a JKS failure propagates.
     */
    private KeyStore loadKeyStore() throws Exception {
        try {
            return loadKeyStore("PKCS12");
        } catch (Exception e) {
            return loadKeyStore("JKS");
        }
    }

    private KeyStore loadKeyStore(String keyStoreType) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        try (InputStream infile = Files.newInputStream(keystorePath)) {
            ks.load(infile, "eas2pw".toCharArray());
        }
        return ks;
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: main <path-to-keystore> <path-to-database>");
        }
        // Must come before migrate, which creates the Database.
        ManagedConnection.overRideDatabasePath(args[1]);
        final KeystoreMigrater km = new KeystoreMigrater(args[0]);
        km.migrate();
    }

}
