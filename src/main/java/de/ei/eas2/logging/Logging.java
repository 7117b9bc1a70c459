package de.ei.eas2.logging;

import de.ei.eas2.db.Transaction;

import org.apache.log4j.MDC;

/**
 * Puts the transaction being worked on into the logging context of the current thread
 * (log4j MDC keys "tid" and "docid", shown by the layout of log4j.properties).
 */
public class Logging {
    public static final String TRANSACTION_ID = "tid";
    public static final String DOC_ID = "docid";

    public static void setTransactionParameter(Transaction t) {
        if (t == null) {
            resetTransactionParameter();
            return;
        }
        MDC.put(TRANSACTION_ID, String.valueOf(t.getId()));
        if (t.getDocid() != null) {
            MDC.put(DOC_ID, t.getDocid());
        } else {
            MDC.remove(DOC_ID);
        }
    }

    public static void resetTransactionParameter() {
        MDC.remove(TRANSACTION_ID);
        MDC.remove(DOC_ID);
    }
}
