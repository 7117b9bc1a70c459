package de.ei.eas2.crypt.algo;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Names of the algorithms that a signer information names by OID.
 */
public class SigAlgs {

    private static final AlgorithmNameFinder NAMES = new DefaultAlgorithmNameFinder();

    private SigAlgs() {
    }

    public static String getDigestAlgorithmName(String oid) {
        return nameOf(oid);
    }

    public static String getEncryptionAlgorithmName(String oid) {
        return nameOf(oid);
    }

    /**
     * the algorithm name, or the OID itself when it is unknown
     */
    private static String nameOf(String oid) {
        if (oid == null) {
            return null;
        }
        return NAMES.getAlgorithmName(new ASN1ObjectIdentifier(oid));
    }
}
