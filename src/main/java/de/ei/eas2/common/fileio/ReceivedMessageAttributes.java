package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

/**
 * What the savers need to know about a received message: its partner, its transaction, whether an
 * MDN is to be sent and the certificate its signature was verified with.
 */
public class ReceivedMessageAttributes {

    private Partner partner;
    private Transaction transaction;
    private boolean sendMDN;
    private String signCertAlias;
    private String signCertSerialNumber;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public boolean isSendMDN() {
        return sendMDN;
    }

    public void setSendMDN(boolean sendMDN) {
        this.sendMDN = sendMDN;
    }

    public String getSignCertAlias() {
        return signCertAlias;
    }

    public void setSignCertAlias(String signCertAlias) {
        this.signCertAlias = signCertAlias;
    }

    public String getSignCertSerialNumber() {
        return signCertSerialNumber;
    }

    public void setSignCertSerialNumber(String signCertSerialNumber) {
        this.signCertSerialNumber = signCertSerialNumber;
    }
}
