/*
 * Carries the fields of one MDN as a mutable bean: every field is a String, null until set, and
 * the setters check nothing, so empty or missing values pass through unchanged.
 */
package de.ei.eas2.rest.service.out.mdn;

/**
 * An MDN sent through the REST API for a received transaction: as2From is our id, as2To the partner's.
 */
public class TransactionMdnDocument {

    /**
     * A String here, unlike the long transaction id of the dry-run result.
     */
    private String transactionId;
    private String partnerId;
    private String as2From;
    private String as2To;
    private String docId;
    private String messageId;
    /**
     * Free text; no disposition value is checked or parsed here.
     */
    private String disposition;
    private String ttId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getAs2From() {
        return as2From;
    }

    public void setAs2From(String as2From) {
        this.as2From = as2From;
    }

    public String getAs2To() {
        return as2To;
    }

    public void setAs2To(String as2To) {
        this.as2To = as2To;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public String getTtId() {
        return ttId;
    }

    public void setTtId(String ttId) {
        this.ttId = ttId;
    }
}
