/*
 * Turns a map of REST receive attributes into an event. It builds a temporary Transaction and
 * Partner in static helpers, because the super call must come first, and passes them to the base
 * constructor. Unparsable numbers fall back to 0, and no crypto, connection or interface
 * attributes are added.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.in.TransactionReceiveAttributes;

import java.util.Map;

class TTRestApiRcvEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTRestApiRcvEvent(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes)
  {
    // Both helpers run before the base constructor and always return non-null objects, so every
    // transaction-derived field, including processingTime, is set.
    super(buildTransaction(transactionRecvAttributes), buildPartner(transactionRecvAttributes));

    setInsertFlag(false);
    setType("EAS2_REST_API_RECV");

    prepareJSON(); // at end of most specialized constructor
  }


  private static Transaction buildTransaction(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes)
  {
    Transaction t = new Transaction();

    // The direction is fixed to "R", so the base constructor maps AS2FROM to partnerFrom and AS2TO
    // to partnerTo.
    t.setDir("R");

    // Every map value is cast to String, so a value of any other type throws ClassCastException
    // here.
    String transId = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.TRANS_ID);
    t.setId(getLongFromString(transId));

    String errorCode = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.ERRORCODE);
    t.setError(getIntFromString(errorCode));

    t.setPid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.P_INT_ID));
    t.setHisid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.AS2FROM));
    t.setMyid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.AS2TO));
    t.setDocid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.DOC_ID));
    t.setOrgDocid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.ORG_DOC_ID));
    t.setMsgid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MESSAGE_ID));
    t.setDescr((String) transactionRecvAttributes.get(TransactionReceiveAttributes.DESCRIPTION));

    String dryRun = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.DRY_RUN);
    t.setDryrun(getIntFromBoolString(dryRun));

    t.setM_ccadr((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MAIL_CC));
    t.setM_reply((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MAIL_REPLY_TO));

    t.setTtId((String) transactionRecvAttributes.get(TransactionReceiveAttributes.TT_ID));

    return t;
  }

  private static Partner buildPartner(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes)
  {
    Partner p = new Partner();
    p.setCustNo((String)transactionRecvAttributes.get(TransactionReceiveAttributes.CUST_NO));

    return p;
  }


  /**
   * Null or unparsable input gives 0: "42" gives 42, while "abc" or "4.2" gives 0.
   */
  private static long getLongFromString(String strLong)
  {
    try
    {
      if (strLong == null) { return 0L; }
      return Long.parseLong(strLong);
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
      if (strInt == null) { return 0; }
      return Integer.parseInt(strInt);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /**
   * Boolean.parseBoolean ignores case, so "TRUE" gives 1, while "yes", "1" and null all give 0.
   */
  private static int getIntFromBoolString(String strBool)
  {
    if (strBool != null)
    {
      return Boolean.parseBoolean(strBool) ? 1 : 0;
    }
    return 0;
  }
}
