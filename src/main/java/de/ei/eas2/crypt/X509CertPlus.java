package de.ei.eas2.crypt;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * One keystore entry: alias and certificate, plus private key and chain for a key entry.
 */
public class X509CertPlus {

    private final String alias;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final Certificate[] chain;

    public X509CertPlus(String alias, X509Certificate certificate, PrivateKey privateKey, Certificate[] chain) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.chain = chain;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the private key, null for a certificate entry
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getChain() {
        return chain;
    }

    /**
     * @return the common name (CN) of the subject, or the whole subject when it has no CN
     */
    public String getDnCN() {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        RDN[] cns = subject.getRDNs(BCStyle.CN);
        if (cns.length == 0) {
            return subject.toString();
        }
        return IETFUtils.valueToString(cns[0].getFirst().getValue());
    }
}
