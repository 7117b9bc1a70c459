/*
 * Command-line tool that unwraps an AS2 message file layer by layer and writes each stage next to
 * the input file. process registers the license, logs into the configuration server, and loads the
 * default aliases together with their key stores. It then reads the message and takes sender and
 * receiver from its headers to load the partner profile. After that it loops, decrypting,
 * decompressing or verifying while the message is still an S/MIME container. Every server request
 * opens its own connection from the shared session, so process must log in before any of them. Key
 * stores are cached per alias, and the anonymous Decrypter and Verifier subclasses get them
 * through keyStoreForAlias, which fetches missing ones on demand.
 */
package de.ei.eas2.prog;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.Decrypter;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.logging.DatabaseLogger;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class msgdecrypt {
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
    /**
     * Alias to key store cache, filled up front for the default and partner verification aliases
     * and lazily by keyStoreForAlias.
     */
    private final Map<String, KeyStore> keyStores = new HashMap<>();
    /**
     * Index 0 holds the alias flagged DFLT1 and index 1 the one flagged DFLT2, each empty when no
     * row carries that flag.
     */
    private Optional<String>[] defaultAliases;
    /**
     * Null until process logs in; every connectToConfigServer call depends on it.
     */
    private ConnectionFactory.ConfigurationSession session;

    void process(final String filename) throws Exception {
        // setting up log4j
        Properties prop = new Properties();
        prop.put("log4j.rootCategory", "debug, stdout");
        prop.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        prop.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        prop.put("log4j.appender.stdout.layout.ConversionPattern", "    %m%n");
        PropertyConfigurator.configure(prop);
        DatabaseLogger.forceDatabaseLoggingOff();

        DbObject.setCompatibility(Database.getSchemaGeneration());

        LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        eas2s.setLicman(this, lm);

        System.out.println("connecting to server");
        session = ConnectionFactory.loginToConfigServer();

        System.out.println("loading default aliases from server");
        // An absent first default alias throws IllegalArgumentException here and ends processing
        // before the message is read.
        defaultAliases = loadDefaultAliasesFromServer();
        assignDefaultAliasesToKeyStore(defaultAliases);

        System.out.println("default alias 1: " + defaultAliases[0]);
        System.out.println("default alias 2: " + defaultAliases[1]);

        System.out.println("creating Decrypter");
        Decrypter dec = newDecrypter();

        int count = 0;
        System.out.println("reading MimeMessage");

        // count numbers the output files in the order they are written, e.g. input "m" gives
        // "m-0.pre", then "m-1.decrypted", "m-2.verified" and so on.
        MimeMessage msg;
        try (FileInputStream in = new FileInputStream(filename)) {
            msg = new MimeMessage(null, in);
        }
        try (FileOutputStream out = new FileOutputStream(filename + "-" + (count++) + ".pre")) {
            msg.writeTo(out);
        }

        System.out.println("parsing headers");
        // The AS2 headers take precedence, plain From/To are used only when they are missing, and
        // only the first value of each is used.
        String[] msgHeaderFrom = msg.getHeader("AS2-From");
        if (msgHeaderFrom == null)
            msgHeaderFrom = msg.getHeader("From");

        String[] msgHeaderTo = msg.getHeader("AS2-To");
        if (msgHeaderTo == null)
            msgHeaderTo = msg.getHeader("To");

        if (msgHeaderFrom == null || msgHeaderTo == null) {
            System.out.println("headers incomplete - is this an e-AS2 IO trace?");
            return;
        }

        String as2from = Helper.removeDoubleQuotes(msgHeaderFrom[0]);
        String as2to = Helper.removeDoubleQuotes(msgHeaderTo[0]);

        System.out.println("    AS2-From: " + as2from);
        System.out.println("    AS2-To: " + as2to);

        // Parsing as an internet address drops any display name and angle brackets, keeping only
        // the address part used for the partner lookup.
        as2from = new InternetAddress(as2from).getAddress();
        as2to = new InternetAddress(as2to).getAddress();

        System.out.println("    AS2-From: " + as2from);
        System.out.println("    AS2-To: " + as2to);

        System.out.println("loading partner profile from server");
        // The receiver is passed as our own id and the sender as the partner's id, because the
        // message travels from the partner to us.
        Partner p = loadPartnerProfileFromServer(as2to, as2from);
        if (p == null) {
            System.out.println("could not find partner profile - terminating");
            return;
        }
        System.out.println("    found partner: " + p.getPid());

        // The stores for the partner's signature certificates are cached before any layer is
        // verified.
        for (String alias : CertService.getVerifySignatureCertificateAliases(p)) {
            assignKeyStore(Optional.of(alias));
        }

        System.out.println("creating Verifier");

        System.out.println("start processing");
        System.out.println();

        String contType = msg.getContentType();
        System.out.println("Content Type: " + contType);

        // Each pass replaces msg with its inner content, so nested layers such as encrypted, then
        // compressed, then signed get one pass each; an unrecognised type leaves the loop with msg
        // at the last layer reached.
        while (msg.isMimeType("application/pkcs7-mime")
                || msg.isMimeType("multipart/signed")) {
            ContentType mimeContentType = new ContentType(msg.getContentType());
            String smimeType = mimeContentType.getParameter("smime-type");
            // A message without the parameter falls back to its base type, so "multipart/signed"
            // reaches the verify branch and a bare "application/pkcs7-mime" is treated as
            // encrypted.
            if (smimeType == null) {
                // when signed only smime type can be retrieved as follows
                smimeType = mimeContentType.getBaseType();
            }
            System.out.println("S/MIME Type: " + smimeType);

            if (smimeType.equalsIgnoreCase("enveloped-data")
                    || smimeType
                    .equalsIgnoreCase("application/pkcs7-mime")) {
                System.out.println("DECRYPTING...");
                msg = dec.decrypt(msg, p);
                try (FileOutputStream out = new FileOutputStream(filename + "-"
                        + (count++) + ".decrypted")) {
                    msg.writeTo(out);
                }
                // The trimmed type is only printed; parameters after the first semicolon are
                // dropped.
                contType = msg.getContentType().split(";")[0];

                System.out.println();
                System.out.println("Content Type: " + contType);

                continue;
            }

            if (smimeType.equalsIgnoreCase("compressed-data")) {
                System.out.println("DECOMPRESSING...");
                CMSCompressedData compressed = new CMSCompressedData(msg
                        .getInputStream());
                // The zlib-expanded content is parsed as a complete MIME message for the next
                // pass.
                byte[] data = compressed.getContent(new ZlibExpanderProvider());
                msg = new MimeMessage(null, new ByteArrayInputStream(data));
                try (FileOutputStream out = new FileOutputStream(filename + "-"
                        + (count++) + ".decompressed")) {
                    msg.writeTo(out);
                }
                contType = msg.getContentType().split(";")[0];

                System.out.println();
                System.out.println("Content Type: " + contType);
                continue;
            }

            if ( smimeType.equalsIgnoreCase("multipart/signed")) {
                System.out.println("VERIFYING...");
                Verifier verifier = newVerifier(p, msg);
                msg = verifier.verify();
                try (FileOutputStream out = new FileOutputStream(filename + "-"
                        + (count++) + ".verified")) {
                    msg.writeTo(out);
                }
                contType = msg.getContentType().split(";")[0];

                // Digests are taken on the already verified message, so they cover the content
                // that was signed.
                calculateMessageDigest(p, msg);

                System.out.println();
                System.out.println("Content Type: " + contType);
                continue;
            }

            System.out.println("unknown smime Type: " + smimeType);
            break;
        }

        // Whatever content remains is split into binary parts, each written raw to its own
        // numbered file.
        List<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(msg);
        for (MimeHelper.BinaryMailBodyPart mdnPart : mdnParts) {
            try (FileOutputStream out = new FileOutputStream(filename + "-" + (count++) + ".bodypart")) {
                out.write(mdnPart.getContent());
            }
        }

        System.out.println("disconnecting from server");

        System.out.println();
        System.out.println("DONE.");
    }

    /**
     * A second Verifier is built on the given message, and one MICSpec is reused by switching its
     * algorithm between the SHA1 and MD5 requests.
     */
    private void calculateMessageDigest(Partner p, MimeMessage msg) {
        Verifier verifier = newVerifier(p, msg);
        DeEnveloper.MICSpec ms = new DeEnveloper.MICSpec();
        ms.setAlg(DeEnveloper.MICSpec.ALG_SHA1);
        System.out.println("    DIGEST SHA1: "+verifier.getVerifiedDigest(ms) );

        ms.setAlg(DeEnveloper.MICSpec.ALG_MD5);
        System.out.println("    DIGEST MD5: "+verifier.getVerifiedDigest(ms) );
    }

    /**
     * Requires exactly two entries with the first present; an empty second entry is skipped by
     * assignKeyStore.
     */
    void assignDefaultAliasesToKeyStore(final Optional<String>[] dfltAliases) throws IOException {
        if (dfltAliases.length != 2)
            throw new IllegalArgumentException("2 default aliases expected.");

        dfltAliases[0].orElseThrow(this::firstDefaultAliasIsMandatoryException);

        assignKeyStore(dfltAliases[0]);
        assignKeyStore(dfltAliases[1]);
    }

    void assignKeyStore(final Optional<String> alias) throws IOException {
        if (!alias.isPresent())
            return;

        keyStores.put(alias.get(), readKeyStore(alias.get()));
    }

    /**
     * The protocol is to send the command and alias separated by a tab, read the length as a
     * decimal string, acknowledge with OK, then read that many bytes; a length of zero or less
     * means no store and yields null, and a non-numeric answer throws NumberFormatException.
     */
    KeyStore readKeyStore(final String alias) throws IOException {
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(session)) {
            ioH.writeString("CERTS-READ_KEYSTORE\t" + alias);
            String answer = ioH.readString();
            int length = Integer.parseInt(answer);
            ioH.writeString("OK");
            if (length <= 0)
                return null;
            return keystoreOperations.readKeystore(ioH.readFile(length));
        }
    }

    /**
     * The global default alias getter reads defaultAliases, so the defaults must be loaded before
     * decryption asks for them.
     */
    Decrypter newDecrypter() throws UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException {
        CertService.setGlobalDefaultCertAliasGetter(this::getGlobalDefaultAlias);
        return new Decrypter() {
            @Override
            protected KeyStore keyStoreForAlias(final String alias) {
                return msgdecrypt.this.keyStoreForAlias(alias);
            }
        };
    }

    private IllegalArgumentException firstDefaultAliasIsMandatoryException() {
        return new IllegalArgumentException(
                "First default Alias is mandatory.");
    }

    /**
     * On a cache miss the store is fetched and cached; an alias with no store throws
     * IllegalArgumentException and an I/O failure is rethrown as IllegalStateException, and in
     * both cases nothing is cached.
     */
    KeyStore keyStoreForAlias(final String alias) {
        if (!keyStores.containsKey(alias))
            try {
                keyStores.put(alias,
                        keyStoreExistsGuard(alias, readKeyStore(alias)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }

        return keyStores.get(alias);
    }

    private KeyStore keyStoreExistsGuard(final String alias, final KeyStore ks) {
        if (ks == null)
            throw new IllegalArgumentException("Alias " + alias
                    + " did not exist.");
        return ks;
    }

    Verifier newVerifier(Partner partner, MimeMessage msg) {
        return new Verifier(partner, msg, true) {
            @Override
            protected KeyStore keyStoreForAlias(final String alias) {
                return msgdecrypt.this.keyStoreForAlias(alias);
            }
        };
    }

    /**
     * Only indexes 0 and 1 exist; an empty entry is reported as null.
     */
    private String getGlobalDefaultAlias(int index) {
        return defaultAliases[index].orElse(null);
    }

    /**
     * The server answers with a row count followed by one record per row; when several rows carry
     * the same flag, the last one read wins.
     */
    private Optional<String>[] loadDefaultAliasesFromServer()
            throws IOException, DbObject.LoadObjectException {

        Optional<String>[] aliases = new Optional[] { Optional.empty(), Optional.empty() };

        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(session)) {
            ioH.writeString("CERTS-LIST\tDFLT1 = 1 or DFLT2 = 1");
            String ans = ioH.readString();
            int size = Integer.parseInt(ans);

            for (int i = 0; i < size; i++) {
                String record = ioH.readString();
                As2Cert c = new As2Cert();
                c.loadObject(record);
                if (c.getDflt1() != 0)
                    aliases[0] = Optional.of(c.getAlias());

                if (c.getDflt2() != 0)
                    aliases[1] = Optional.of(c.getAlias());
            }
            return aliases;
        }
    }

    /**
     * Single quotes in both ids are doubled before they go into the filter; with several matching
     * records the last one wins, and with none the result is null.
     */
    private Partner loadPartnerProfileFromServer(String myid, String hisid)
            throws IOException, DbObject.LoadObjectException {
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(session)) {
            ioH.writeString("PARTNERS-LIST\tMYID = '" + escapeSqlLiteral(myid) + "' and HISID = '"
                    + escapeSqlLiteral(hisid) + "'");
            String ans = ioH.readString();
            int size = Integer.parseInt(ans);
            Partner p = null;

            for (int i = 0; i < size; i++) {
                String record = ioH.readString();
                p = new Partner();
                p.loadObject(record);
            }
            return p;
        }
    }

    // doubles single quotes so header values cannot break out of the SQL string literal
    private static String escapeSqlLiteral(final String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Exactly one argument, the message file, is accepted, and the BouncyCastle provider is
     * registered before processing starts.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: msgdecrypt < file>");
            System.exit(1);
        }
        Security.addProvider(new BouncyCastleProvider());
        new msgdecrypt().process(args[0]);
    }
}
