/*
 * Command-line import that copies every entry of a key store file into the AS2CERT database table,
 * one row per alias. main parses the options and passes them to the constructor, which does all
 * the work. The constructor registers the license, loads the store (trying PKCS12, then JKS) and,
 * unless forced, stops when the table already has rows. For each alias it rebuilds a one-entry JKS
 * store from the extracted certificate, serializes it and inserts or updates the row. The database
 * is shut down only after the loop completes without a key store error.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class jksdbimport {
    /**
     * Type of the small store built for each imported alias, independent of the type the input
     * file turned out to have.
     */
    private static final String KEY_STORE_TYPE= "JKS";

    private static final String PROG_NAME = "jksdbimport";
    private static final String DEFAULT_OPTION = "default";
    private static final String FILE_OPTION = "file";
    private static final String FORCE_OPTION = "force";

    /**
     * Key store failures end the process with exit status 1, while a failed insert or update only
     * prints its stack trace and the next alias is still processed.
     */
    public jksdbimport(final String jksfile, final boolean force, final String defaultKeyAlias) throws Exception {
        LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        eas2s.setLicman(this, lm);

        Security.addProvider(new BouncyCastleProvider());

        KeyStore ks = loadKeyStore(jksfile);
        System.out.println("access to key store OK");

        Database db = new Database();
        System.out.println("access to database OK");

        // The condition "1 = 1" matches every row, so without force any existing certificate ends
        // the program with exit status 0 before anything is written.
        if (!force) {
            try (Database.As2CertIterator it = db.selectCerts("1 = 1")) {
                if (it.getSize() > 0) {
                    System.out.println("AS2CERT table is not empty - stopping");
                    System.exit(0);
                }
            }
        }

        KeystoreTemplate keystoreOperation = new KeystoreTemplate();
        try {
            // store all certificates contained in the keystore to the database table as2cert
            Enumeration<String> allKeys = ks.aliases();
            while (allKeys.hasMoreElements()) {
                String alias = allKeys.nextElement();

                // extract components of the certificate
                X509CertPlus cp = keystoreOperation.readCertificate(ks, alias);

                // Create new object when certificate is not already imported
                As2Cert existing = db.getAs2Cert(alias);
                // Reusing the stored row keeps its version, so the version check below updates
                // that row instead of inserting a duplicate alias.
                As2Cert c = (existing != null) ? existing : new As2Cert();

                c.setAlias(cp.getAlias());
                c.setName(cp.getDnCN());

                if (ks.isKeyEntry(alias)) {
                    c.setPriv(1);

                    // With no default alias given, every key entry gets both default flags, so a
                    // store with two private keys marks both; otherwise only the key entry whose
                    // alias matches is flagged, and flags already on a reused row stay as they
                    // were.
                    if (defaultKeyAlias == null || c.getAlias().equals(defaultKeyAlias)) {
                        c.setDflt1(1);
                        c.setDflt2(1);
                        System.out.println("    ==> " + c.getAlias() + " will be the default key");
                    }
                }

                // rebuild keystore from extracted Certificate
                KeyStore newKeyStore = keystoreOperation.newKeyStore(KEY_STORE_TYPE);
                keystoreOperation.updateCertificate(cp, newKeyStore);

                byte[] bb = keystoreOperation.keyStoreToByteArray(newKeyStore);
                c.setKeyStore(bb);

                try {
                    // A version of 0 is treated as a row not yet stored and is inserted; any other
                    // version updates the existing row.
                    if (c.getVersion() == 0) {
                        db.addAs2Cert(c);
                    } else {
                        db.updAs2Cert(c);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } catch (KeyStoreException | KeystoreTemplate.KeyStoreOperationException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
            System.err.println(e.getClass());
                System.exit(1);
            }
        Database.shutdown();
        System.out.println("DONE.");
    }

    /**
     * Any failure of the PKCS12 attempt falls back to JKS; if that also fails, only the JKS
     * exception reaches the caller.
     */
    private KeyStore loadKeyStore(String keystorePath) throws Exception {
        try {
            return loadKeyStore(keystorePath, "PKCS12");
        } catch (Exception e) {
            return loadKeyStore(keystorePath, "JKS");
        }
    }

    private KeyStore loadKeyStore(String keystorePath, String keyStoreType) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        try (InputStream infile = Files.newInputStream(Paths.get(keystorePath))) {
            ks.load(infile, "eas2pw".toCharArray());
        }
        return ks;
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        options.addOption(FORCE_OPTION, false, "force overwrite database");
        options.addOption(FILE_OPTION, true, "keystore file  for export");
        options.addOption(DEFAULT_OPTION, true, "default keyalias");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
            // A missing file option prints the usage text and exits with status 1, so the
            // constructor never runs without a path.
            if (!line.hasOption(FILE_OPTION)) {
                System.err.println("File is required");
                exit(options);
            }
        } catch (ParseException exp) {
            System.err.println("Wrong Arguments: " + exp.getMessage());
            exit(options);
        }
        if (line != null) {
            boolean force = line.hasOption(FORCE_OPTION);
            String file = line.getOptionValue(FILE_OPTION);
            // An absent default option yields null, which makes every private key entry a default.
            String defaultKeyAlias = line.hasOption(DEFAULT_OPTION) ? line.getOptionValue(DEFAULT_OPTION) : null;
            new jksdbimport(file, force, defaultKeyAlias);
        }
    }

    private static void exit(final Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(PROG_NAME, options);
        System.exit(1);
    }
}
