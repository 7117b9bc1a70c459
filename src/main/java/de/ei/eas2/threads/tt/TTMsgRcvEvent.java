package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTMsgRcvEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTMsgRcvEvent(@Nonnull Transaction t, Partner p)
  {
    super (t,p);

    setInsertFlag(true);  // a received message starts the transaction
    setType("EAS2_RECV_MSG");

    if (p != null)
    {
      addCryptSettingsAsGenericAttributes(p);
    }

    addConnectionParametersAsGenericAttributes(t);
    addInterfaceUsageAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

}
