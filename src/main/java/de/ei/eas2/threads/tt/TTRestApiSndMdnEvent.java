package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.out.mdn.TransactionMdnDocument;

/**
 * Builds a temporary receiving Transaction from the MDN document, so the base constructor fills
 * the fields the same way it does for stored transactions.
 */
class TTRestApiSndMdnEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTRestApiSndMdnEvent(TransactionMdnDocument mdnDocument)
  {
    super(buildTransaction(mdnDocument), null);

    setInsertFlag(false);
    setType("EAS2_REST_API_SEND_MDN");

    addGenericAttribute("EAS2_MDN_DISPOSITION", mdnDocument.getDisposition());
    addGenericAttribute("EAS2_MDN_ORIG_MSG_ID", mdnDocument.getMessageId());

    prepareJSON(); // at end of most specialized constructor
  }


  private static Transaction buildTransaction(TransactionMdnDocument mdnDocument)
  {
    Transaction t = new Transaction();

    // The MDN answers a received message: its sender is our id, its receiver the partner.
    t.setDir("R");
    t.setId(TTRestApiSndEvent.getLongFromString(mdnDocument.getTransactionId()));
    t.setPid(mdnDocument.getPartnerId());
    t.setMyid(mdnDocument.getAs2From());
    t.setHisid(mdnDocument.getAs2To());
    t.setDocid(mdnDocument.getDocId());
    t.setMsgid(mdnDocument.getMessageId());
    t.setTtId(mdnDocument.getTtId());

    return t;
  }
}
