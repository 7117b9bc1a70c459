package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.out.TransactionSendAttribute;

import java.util.Map;

/**
 * Builds a temporary sending Transaction and Partner from the REST attribute map, so the base
 * constructor fills the fields the same way it does for stored transactions.
 */
class TTRestApiSndEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTRestApiSndEvent(Map<TransactionSendAttribute, Object> transactionSendAttributes)
  {
    super(buildTransaction(transactionSendAttributes), buildPartner(transactionSendAttributes));

    setInsertFlag(false);
    setType("EAS2_REST_API_SEND");

    prepareJSON(); // at end of most specialized constructor
  }


  private static Transaction buildTransaction(Map<TransactionSendAttribute, Object> attributes)
  {
    Transaction t = new Transaction();

    // Always sending, so AS2FROM becomes partnerFrom and AS2TO becomes partnerTo.
    t.setDir("S");

    t.setId(getLongFromString((String) attributes.get(TransactionSendAttribute.TRANS_ID)));
    t.setError(getIntFromString((String) attributes.get(TransactionSendAttribute.ERRORCODE)));

    t.setPid((String) attributes.get(TransactionSendAttribute.P_INT_ID));
    t.setMyid((String) attributes.get(TransactionSendAttribute.AS2FROM));
    t.setHisid((String) attributes.get(TransactionSendAttribute.AS2TO));
    t.setDocid((String) attributes.get(TransactionSendAttribute.DOC_ID));
    t.setOrgDocid((String) attributes.get(TransactionSendAttribute.ORG_DOC_ID));
    t.setMsgid((String) attributes.get(TransactionSendAttribute.MESSAGE_ID));
    t.setDescr((String) attributes.get(TransactionSendAttribute.DESCRIPTION));

    // Only "true" (any case) marks a dry run.
    t.setDryrun(Boolean.parseBoolean((String) attributes.get(TransactionSendAttribute.DRY_RUN)) ? 1 : 0);

    t.setTtId((String) attributes.get(TransactionSendAttribute.TT_ID));

    return t;
  }

  private static Partner buildPartner(Map<TransactionSendAttribute, Object> attributes)
  {
    Partner p = new Partner();
    p.setCustNo((String) attributes.get(TransactionSendAttribute.CUST_NO));

    return p;
  }


  /**
   * Null or unparsable input gives 0.
   */
  static long getLongFromString(String strLong)
  {
    try
    {
      return (strLong == null) ? 0L : Long.parseLong(strLong);
    }
    catch (NumberFormatException e)
    {
      return 0L;
    }
  }

  private static int getIntFromString(String strInt)
  {
    try
    {
      return (strInt == null) ? 0 : Integer.parseInt(strInt);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
