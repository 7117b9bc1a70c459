/*
 * Converts between the per-alias JKS keystores and their byte arrays, and moves entries in and out
 * of them as X509CertPlus values. Every store and key entry uses the same fixed password. A write
 * goes newKeyStore, then updateCertificate, then keyStoreToByteArray; a read goes readKeystore,
 * then readCertificate. Failures come as the checked KeyStoreOperationException, except in
 * readKeystore, which throws IllegalArgumentException.
 */
package de.ei.eas2.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reads and writes the keystores of the AS2CERT table: one alias a keystore, JKS, password "eas2pw".
 */
public class KeystoreTemplate {

    private static final String KEY_STORE_TYPE = "JKS";
    /**
     * Serves as both the store password and the key-entry password, so stored bytes can only be
     * read back with this same value.
     */
    private static final char[] PASSWORD = "eas2pw".toCharArray();

    /**
     * extracts certificate, and for a key entry the private key and chain, of an alias
     */
    public X509CertPlus readCertificate(KeyStore ks, String alias) throws KeyStoreOperationException {
        try {
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            // getCertificate returns null for an alias the store does not contain.
            if (cert == null) {
                throw new KeyStoreOperationException("no certificate for alias " + alias);
            }
            // The private key is recovered with the store password, so key and store passwords
            // must be equal.
            if (ks.isKeyEntry(alias)) {
                return new X509CertPlus(alias, cert, (PrivateKey) ks.getKey(alias, PASSWORD), ks.getCertificateChain(alias));
            }
            // Certificate entries carry neither key nor chain, so callers test getPrivateKey() for
            // null to tell the two kinds apart.
            return new X509CertPlus(alias, cert, null, null);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreOperationException("cannot read alias " + alias + ": " + e.getMessage(), e);
        }
    }

    public KeyStore newKeyStore(String type) throws KeyStoreOperationException {
        try {
            KeyStore ks = KeyStore.getInstance(type);
            // Loading from a null stream initialises an empty keystore, which must happen before
            // entries can be set.
            ks.load(null, PASSWORD);
            return ks;
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyStoreOperationException("cannot create key store of type " + type, e);
        }
    }

    /**
     * stores the entry under its alias: as key entry when it has a private key, else as certificate entry
     */
    public void updateCertificate(X509CertPlus cp, KeyStore ks) throws KeyStoreOperationException {
        try {
            if (cp.getPrivateKey() != null) {
                // An existing entry under the same alias is overwritten, whichever kind it was.
                ks.setKeyEntry(cp.getAlias(), cp.getPrivateKey(), PASSWORD, cp.getChain());
            } else {
                ks.setCertificateEntry(cp.getAlias(), cp.getCertificate());
            }
        } catch (GeneralSecurityException e) {
            throw new KeyStoreOperationException("cannot store alias " + cp.getAlias(), e);
        }
    }

    public byte[] keyStoreToByteArray(KeyStore ks) throws KeyStoreOperationException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the whole keystore, protected with the shared password.
            ks.store(out, PASSWORD);
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyStoreOperationException("cannot write key store", e);
        }
    }

    /**
     * reads a stored keystore
     *
     * @throws IllegalArgumentException when there is no keystore (null) or it cannot be read
     */
    public KeyStore readKeystore(byte[] data) {
        // null means the database row for the alias holds no keystore.
        if (data == null) {
            throw new IllegalArgumentException("no key store stored for this alias");
        }
        try {
            // Always parsed as JKS, whatever type newKeyStore was given when the store was built.
            KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
            ks.load(new ByteArrayInputStream(data), PASSWORD);
            return ks;
        } catch (GeneralSecurityException | IOException e) {
            // A wrong password or corrupt bytes end here as an unchecked exception that keeps the
            // cause.
            throw new IllegalArgumentException("cannot read key store: " + e.getMessage(), e);
        }
    }

    /**
     * The checked failure of reads and stores; the two-argument form keeps the underlying security
     * exception as its cause.
     */
    public static class KeyStoreOperationException extends Exception {
        public KeyStoreOperationException(String message) {
            super(message);
        }

        public KeyStoreOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
