package de.ei.eas2.rest.service.in;

/**
 * Keys of the attribute map that describes a transaction received through the REST API.
 */
public enum TransactionReceiveAttributes {
    TRANS_ID,
    P_INT_ID,
    AS2FROM,
    AS2TO,
    DOC_ID,
    ORG_DOC_ID,
    MESSAGE_ID,
    DESCRIPTION,
    ERRORCODE,
    DRY_RUN,
    MAIL_CC,
    MAIL_REPLY_TO,
    TT_ID,
    CUST_NO
}
