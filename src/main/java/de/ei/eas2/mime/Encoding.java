/*
 * Computes a message digest of a byte array with a named JCA algorithm and returns it base64
 * encoded; each public method fixes one algorithm name and delegates to digestBase64.
 */
package de.ei.eas2.mime;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Base64 encoded message digests, as used for the AS2 MIC.
 */
public class Encoding {

    /**
     * Only static use: the class cannot be instantiated.
     */
    private Encoding() {
    }

    public static String md5base64(byte[] data) {
        return digestBase64("MD5", data);
    }

    public static String sha1base64(byte[] data) {
        return digestBase64("SHA-1", data);
    }

    public static String sha224base64(byte[] data) {
        return digestBase64("SHA-224", data);
    }

    public static String sha256base64(byte[] data) {
        return digestBase64("SHA-256", data);
    }

    public static String sha384base64(byte[] data) {
        return digestBase64("SHA-384", data);
    }

    public static String sha512base64(byte[] data) {
        return digestBase64("SHA-512", data);
    }

    private static String digestBase64(String algorithm, byte[] data) {
        try {
            // getInstance yields a new digest object per call, so concurrent callers share no
            // digest state; a 32-byte SHA-256 digest becomes 44 characters ending in one '=', a
            // 16-byte MD5 digest 24 characters ending in '=='.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked exception, so callers handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
