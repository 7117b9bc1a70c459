package de.ei.eas2.rest.service.out;

/**
 * Keys of the attribute map that describes a transaction sent through the REST API.
 */
public enum TransactionSendAttribute {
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
    TT_ID,
    CUST_NO
}
